/*
 * Drives the KT03 Wi-Fi setup under Robolectric through ConnectInitializeActivity,
 * ConnectInternetActivity and ConnectDeviceConfigurationActivity. The last of these runs EspTouch,
 * then polls the KT03's air reading and ends on the success or failure screen. Each test logs in
 * as demo on HomeWiFi and sets Constant.URL_KT03 to Kt03Net.NOWHERE, so a working address can only
 * come from the configuration itself. Screens are chained with awaitNext, whose returned Intent
 * builds the next screen, and tearDown calls Kt03Net.restoreDefaults() after every test.
 */
package com.valnofen.kt03.activity.connectconfiguration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.espressif.iot.esptouch.EsptouchTask;
import com.valnofen.kt03.R;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.MainActivity;
import com.valnofen.kt03.activity.SplashActivity;
import com.valnofen.kt03.business.codelibrary.util.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.valnofen.kt03.activity.connectconfiguration.Kt03Net.awaitNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Put the KT03 on the home Wi-Fi with EspTouch. */
@RunWith(RobolectricTestRunner.class)
public class EspTouchConfigurationTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.wifi("HomeWiFi");
        StandIn.logIn("demo", "654321");
        // Starting from NOWHERE lets the first test show that configuration replaced the address.
        Constant.URL_KT03 = Kt03Net.NOWHERE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Null means nothing was started since the last read of started activities.
     */
    private static void assertNothingStarted() {
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * setup() runs the whole create, start and resume cycle, which starts the configuration work
     * at once.
     */
    private static ActivityController<ConnectDeviceConfigurationActivity> configure(Intent intent) {
        return Robolectric.buildActivity(ConnectDeviceConfigurationActivity.class, intent).setup();
    }

    /**
     * Finds a GetAirIndexTask log line holding an empty pm25 value, which shows the screen polled
     * a reading with no pm25.
     */
    private static boolean polledIncompleteReading() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GetAirIndexTask")) {
            if (item.msg.contains("\"pm25\":\"\"")) {
                return true;
            }
        }
        return false;
    }

    @After
    public void tearDown() {
        // Runs after every test, undoing settings such as EsptouchTask.targetHost.
        Kt03Net.restoreDefaults();
    }

    @Test
    public void espTouchPutsTheKt03OnTheWifiAndRestartsIntoMain() throws Exception {
        // An empty pm25 makes every reading incomplete, which keeps the configuration screen
        // polling until a value is set.
        StandIn.get("/stand-in/set?pm25=");
        Activity initialize = Robolectric.buildActivity(ConnectInitializeActivity.class).setup().get();
        // The phone is on Wi-Fi, so the first step reports 条件已满足 (conditions met).
        assertEquals("条件已满足", text(initialize, R.id.tv_connect_button));
        initialize.findViewById(R.id.rl_1_connect_button).performClick();

        Activity internet = Robolectric.buildActivity(ConnectInternetActivity.class,
                awaitNext(ConnectInternetActivity.class.getName())).setup().get();
        assertEquals("HomeWiFi", text(internet, R.id.tv_wifi_name));
        ((EditText) internet.findViewById(R.id.cet_1_connect_interent_password)).setText("new pass 42");
        internet.findViewById(R.id.rl_1_connect_interent_button).performClick();

        ActivityController<ConnectDeviceConfigurationActivity> configuration =
                configure(awaitNext(ConnectDeviceConfigurationActivity.class.getName()));
        // EspTouch ran exactly once, with the phone's SSID and the typed password, spaces kept.
        assertTrue(StandIn.await(() -> Kt03Net.state().get("espTouchCount").getAsInt() == 1, 15000));
        assertEquals("HomeWiFi", Kt03Net.state().get("wifiSsid").getAsString());
        assertEquals("new pass 42", Kt03Net.state().get("wifiPassword").getAsString());
        // an incomplete reading keeps the screen polling
        assertTrue(StandIn.await(EspTouchConfigurationTest::polledIncompleteReading, 15000));
        // The KT03 found by EspTouch has replaced NOWHERE as the device address.
        assertEquals(StandIn.HOST, Constant.URL_KT03);
        // While the reading stays incomplete, no result screen starts.
        assertNothingStarted();
        // Setting pm25 completes the reading, so polling ends and the success screen starts.
        StandIn.get("/stand-in/set?pm25=35");

        Intent success = awaitNext(ConnectConfigurationSuccessActivity.class.getName());
        // The configuration screen is torn down before the success screen is built.
        configuration.pause().stop().destroy();
        Robolectric.buildActivity(ConnectConfigurationSuccessActivity.class, success).setup();
        Intent splash = awaitNext(SplashActivity.class.getName());
        // Checks that the KT03 was found, stored and linked to the demo account.
        Kt03Net.assertFoundStoredAndLinked("demo");
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        awaitNext(MainActivity.class.getName());
    }

    @Test
    public void leavingWhileTheReadingIsIncompleteStopsThePolling() throws Exception {
        StandIn.get("/stand-in/set?pm25=");
        ActivityController<ConnectDeviceConfigurationActivity> configuration = configure(new Intent());
        assertTrue(StandIn.await(EspTouchConfigurationTest::polledIncompleteReading, 15000));
        // Back, then the full teardown, must end the polling loop.
        configuration.get().onBackPressed();
        configuration.pause().stop().destroy();
        ShadowLog.clear();
        // After the log is cleared, no incomplete-reading poll shows up within 6 s.
        assertFalse(StandIn.await(EspTouchConfigurationTest::polledIncompleteReading, 6000));
    }

    @Test
    public void stepsRefuseWithoutWifiAndThePasswordEyeFollowsTheText() {
        StandIn.wifi(null);
        Activity initialize = Robolectric.buildActivity(ConnectInitializeActivity.class).setup().get();
        // Without Wi-Fi, the screen says 手机未通过WiFi接入路由器 (phone not on a router) and refuses to go
        // on.
        assertEquals("手机未通过WiFi接入路由器", text(initialize, R.id.tv_wifi));
        initialize.findViewById(R.id.rl_1_connect_button).performClick();
        assertEquals("请先连接无线网络", ShadowToast.getTextOfLatestToast());
        assertNothingStarted();

        // Wi-Fi switched on but not connected
        StandIn.wifi("HomeWiFi");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // An SSID is set but there is no active network, so Wi-Fi is on but not connected.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity internet = Robolectric.buildActivity(ConnectInternetActivity.class).setup().get();
        EditText password = (EditText) internet.findViewById(R.id.cet_1_connect_interent_password);
        View eye = internet.findViewById(R.id.cb_1_connect_interent_visible_pwd);
        password.setText("abc");
        // The eye shows only while the password has text, and each click flips between masked and
        // plain.
        assertEquals(View.VISIBLE, eye.getVisibility());
        eye.performClick();
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        eye.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        password.setText("");
        assertEquals(View.INVISIBLE, eye.getVisibility());
        internet.findViewById(R.id.rl_1_connect_interent_button).performClick();
        // With no active network, the next button toasts 当前网络连接异常 and starts nothing.
        assertEquals("当前网络连接异常", ShadowToast.getTextOfLatestToast());
        assertNothingStarted();
    }

    @Test
    public void kt03NotAnsweringEndsOnTheFailureScreenWhichGoesBack() {
        // EspTouch aims at NOWHERE, so no KT03 answers.
        EsptouchTask.targetHost = Kt03Net.NOWHERE;
        ActivityController<ConnectDeviceConfigurationActivity> configuration = configure(new Intent());
        // Advancing the main looper's clock by 122 s lets the screen give up and start the failure
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(122));
        Intent failure = awaitNext(ConnectConfigurationFailureActivity.class.getName());
        configuration.pause().stop().destroy();
        Activity screen = Robolectric.buildActivity(ConnectConfigurationFailureActivity.class, failure).setup().get();
        // The failure screen's button goes back to the password step and finishes itself.
        screen.findViewById(R.id.rl_1_connect_configuration_result_button).performClick();
        awaitNext(ConnectInternetActivity.class.getName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelOrWifiLostEndsOnTheFailureScreenOnce() {
        EsptouchTask.targetHost = Kt03Net.NOWHERE;
        ActivityController<ConnectDeviceConfigurationActivity> cancelled = configure(new Intent());
        // Cancelling ends on the failure screen at once. Advancing 122 s afterwards must start no
        // second failure screen.
        cancelled.get().findViewById(R.id.rl_1_connect_button).performClick();
        awaitNext(ConnectConfigurationFailureActivity.class.getName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(122));
        assertNothingStarted();
        cancelled.pause().stop().destroy();

        ActivityController<ConnectDeviceConfigurationActivity> configuration = configure(new Intent());
        // Losing Wi-Fi during configuration also ends on the failure screen, with a 当前网络连接失败
        // toast.
        StandIn.wifi(null);
        awaitNext(ConnectConfigurationFailureActivity.class.getName());
        // The wait's result is not asserted; the assertEquals that follows checks the toast.
        StandIn.await(() -> "当前网络连接失败".equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertEquals("当前网络连接失败", ShadowToast.getTextOfLatestToast());
        configuration.pause().stop().destroy();
    }
}
