/*
 * Tests where SplashActivity sends the user after its delay. A logged-out user goes to login, and
 * a logged-in user without a stored KT03 goes to scene selection. With a stored KT03, the user
 * goes to MainActivity: in LAN mode when the phone's SSID equals the record's wifiSSID, and in
 * cloud mode otherwise. Each test starts from a reset StandIn on HomeWiFi and builds the splash
 * through routeFromSplash.
 */
package com.valnofen.kt03.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.connectconfiguration.SceneSelectionActivity;
import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.usermodule.ui.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up routing from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.wifi("HomeWiFi");
        app = RuntimeEnvironment.getApplication();
    }


    private Intent routeFromSplash() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // idleFor runs tasks posted with delays of up to 2.1 seconds, and the splash's routing
        // must be among them, or the next intent is null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void loggedOutRoutesToLogin() {
        Intent next = routeFromSplash();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so this passes only when the extra is present and set to false.
        assertFalse(next.getBooleanExtra("BUNDLE_AUTO_FINISH", true));
    }

    @Test
    public void loggedInWithoutDeviceRoutesToSceneSelection() {
        // This account is logged in, but no KT03 record is stored before routing.
        StandIn.logIn("demo", "654321");
        Intent next = routeFromSplash();
        assertEquals(SceneSelectionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedDeviceOnTheSameWifiOpensMainInLanMode() {
        StandIn.logIn("test", "123456");
        SPManager.getInstance().setKT03AllInfo("{\"ip\":\"" + StandIn.HOST + "\",\"sn\":\"KT03A1B2C3\",\"version\":\"101\",\"wifiSSID\":\"HomeWiFi\"}");
        // Set to the opposite of the expected value, so the later assert proves that the splash
        // set it; the cloud test does the same with true.
        Constant.isLocalNet = false;
        Intent next = routeFromSplash();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Constant.isLocalNet);
        // In LAN mode the record's ip becomes Constant.URL_KT03.
        assertEquals(StandIn.HOST, Constant.URL_KT03);
    }

    @Test
    public void storedDeviceOnAnotherWifiOpensMainInCloudMode() {
        StandIn.logIn("test", "123456");
        SPManager.getInstance().setKT03AllInfo("{\"ip\":\"" + StandIn.HOST + "\",\"sn\":\"KT03A1B2C3\",\"version\":\"101\",\"wifiSSID\":\"HomeWiFi\"}");
        // The record names HomeWiFi, so switching to OfficeNet makes the SSIDs differ.
        StandIn.wifi("OfficeNet");
        Constant.isLocalNet = true;
        Intent next = routeFromSplash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(Constant.isLocalNet);
    }
}
