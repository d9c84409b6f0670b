/*
 * Checks that screens run on what KT03Application sets up by itself. After StandIn starts and
 * Wi-Fi is set, the test logs in through LoginActivity's widgets, points the KT03 settings at
 * StandIn.HOST, builds MainActivity and waits for it to show the device's status and PM2.5
 * reading.
 */
package com.valnofen.kt03;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valnofen.kt03.activity.MainActivity;
import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.ui.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Application sets up every module; no screen or test calls an init. */
@RunWith(RobolectricTestRunner.class)
public class KT03ApplicationTest {

    @Before
    public void setUp() throws Exception {
        // @Before runs before each test, so every test begins from a state reset by StandIn.start.
        StandIn.start();
        StandIn.wifi("HomeWiFi");
    }

    @Test
    public void theScreensRunOnWhatTheApplicationSetsUp() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof KT03Application);
        assertTrue(ImageLoader.getInstance().isInited());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_username)).setText("test");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // The click only starts the request; await pumps the main looper until UserModule reports
        // a login, for up to 30 seconds.
        assertTrue(StandIn.await(() -> UserModule.getInstance().isLogin(), 30000));
        // Stores appliance info whose ip is StandIn.HOST and whose wifiSSID matches the network
        // set in setUp, so MainActivity finds a device on the current network.
        SPManager.getInstance().setKT03AllInfo("{\"ip\":\"" + StandIn.HOST + "\",\"sn\":\"KT03A1B2C3\",\"version\":\"101\",\"wifiSSID\":\"HomeWiFi\"}");
        SPManager.getInstance().setIsGuide("1");
        // Points the device address at StandIn.HOST and sets isLocalNet, which the status
        // assertion below depends on.
        Constant.URL_KT03 = StandIn.HOST;
        Constant.isLocalNet = true;
        // MainActivity reads the appliance table (DeviceModule), asks the device for its info with
        // KT03Module's context and shows the readings.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = (TextView) main.findViewById(R.id.tv_1_mainactivity_control_state);
        TextView pm25 = (TextView) main.findViewById(R.id.tv_1_indoor_pm25_value);
        // Both a stored status and a PM2.5 text starting with 35 are required, so the wait ends
        // only once the device reply is both saved and displayed.
        assertTrue(StandIn.await(() -> !TextUtils.isEmpty(SPManager.getInstance().getKT03Status())
                && pm25.getText().toString().startsWith("35"), 30000));
        assertEquals("局域网在线", status.getText().toString());
    }
}
