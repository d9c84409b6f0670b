/*
 * Tests the two reset rows of MySettingsActivity: reconfiguring the device network, whose path
 * depends on the phone's current Wi-Fi, and resetting the KT03's own Wi-Fi, which StandIn counts.
 * open logs a user in, stores the device at HOST through Kt03Net and builds a fresh screen;
 * tearDown restores Kt03Net's defaults so a changed device does not leak into the next test. Timed
 * waits inside the activity are driven by idleFor on the main looper, while answers from StandIn
 * are awaited.
 */
package com.valnofen.kt03.activity.user;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.connectconfiguration.Kt03Net;
import com.valnofen.kt03.activity.connectconfiguration.SceneSelectionActivity;
import com.valnofen.kt03.business.codelibrary.util.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reconfiguring the device network and resetting the KT03's Wi-Fi from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MySettingsResetTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.wifi("HomeWiFi");
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Logs in first, then stores the device and points URL_KT03 at HOST, and only then builds the
     * screen, so it starts with that device.
     */
    private MySettingsActivity open(String username, String password) {
        StandIn.logIn(username, password);
        Kt03Net.storeDevice(StandIn.HOST, "KT03A1B2C3");
        Constant.URL_KT03 = StandIn.HOST;
        return Robolectric.buildActivity(MySettingsActivity.class).setup().get();
    }

    private static String title(AlertDialog dialog) {
        // A null dialog gives null; otherwise the title as text, which String.valueOf turns into
        // "null" when the dialog has no title.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    private static boolean resetPromptShowing() {
        // Checks only the latest alert dialog, which must still be showing and carry the reset
        // title.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && "重置提示".equals(title(dialog));
    }

    @After
    public void tearDown() {
        Kt03Net.restoreDefaults();
    }

    @Test
    public void reconfigureAfterTheCloudConfirmsTheLinkOpensSceneSelection() {
        open("test", "123456").findViewById(R.id.rl_1_my_settings_reset).performClick();
        assertTrue(StandIn.await(MySettingsResetTest::resetPromptShowing, 15000));
        // the link found, the waiting time runs out without the refusal
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // No refusal toast after those ten seconds, and the prompt is still up; confirming it then
        // starts SceneSelectionActivity.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(resetPromptShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before waiting for the next started activity.
        shadowOf(Looper.getMainLooper()).idle();
        Kt03Net.awaitNext(SceneSelectionActivity.class.getName());
    }

    @Test
    public void leavingBeforeTheCloudAnswersShowsNoPrompt() {
        MySettingsActivity activity = open("test", "123456");
        activity.findViewById(R.id.rl_1_my_settings_reset).performClick();
        // Leaving at once; for five seconds no reset prompt may show, even if the cloud's answer
        // arrives meanwhile.
        activity.onBackPressed();
        assertFalse(StandIn.await(MySettingsResetTest::resetPromptShowing, 5000));
    }

    @Test
    public void reconfigureOffWifiOnTheHotspotAndWithoutCloudLink() {
        MySettingsActivity activity = open("demo", "654321");
        // With no Wi-Fi the network prompt comes synchronously on the click.
        StandIn.wifi(null);
        activity.findViewById(R.id.rl_1_my_settings_reset).performClick();
        assertEquals("网络设置提示", title(ShadowAlertDialog.getLatestAlertDialog()));

        // on the KT03's own hotspot the prompt comes at once, without the cloud; 取消 closes it
        StandIn.wifi("Aigo KT03-5E21");
        activity.findViewById(R.id.rl_1_my_settings_reset).performClick();
        assertTrue(resetPromptShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(resetPromptShowing());

        // another Wi-Fi: the cloud knows no KT03 of this account, so the wait ends in the refusal
        StandIn.wifi("HomeWiFi");
        activity.findViewById(R.id.rl_1_my_settings_reset).performClick();
        // Two seconds in, the waiting dialog is up with its status text; eight more seconds end
        // the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertEquals("正在判断当前网络状态,请稍等",
                ((TextView) waiting.findViewById(R.id.tv_dialog_login_text)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("当前网络不允许重新配置", ShadowToast.getTextOfLatestToast());
        assertFalse(waiting.isShowing());
        assertFalse(resetPromptShowing());
        // The refusal also closes the waiting dialog and starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void resetKt03WifiSendsTheCommandToTheDevice() {
        open("test", "123456").findViewById(R.id.rl_1_my_settings_reset_kt03).performClick();
        // One click must send exactly one reset.
        assertTrue(StandIn.await(() -> Kt03Net.state().get("resetCount").getAsInt() == 1, 15000));
    }
}
