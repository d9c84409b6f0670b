/*
 * Exercises MySettingsActivity, and MainActivity's firmware check on start, under Robolectric. It
 * asserts both what the screen shows (switch states, toasts, dialogs, the version label) and what
 * StandIn records in its JSON state: led and voice flags, cloud commands, firmware version and
 * per-user links. setUp puts every test on the LAN with a known device: the phone on HomeWiFi,
 * user test logged in, a version-101 device stored for that SSID, and the local-network and online
 * flags raised. Tests needing the cloud, another network or offline mode overwrite those statics
 * before opening the screen, and asynchronous effects are read through StandIn.await.
 */
package com.valnofen.kt03.activity.user;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valnofen.kt03.R;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.MainActivity;
import com.valnofen.kt03.activity.SplashActivity;
import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.util.UiConstant;
import com.valnofen.kt03.view.UISwitchButton;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.ui.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen (and MainActivity's automatic firmware check). */
@RunWith(RobolectricTestRunner.class)
public class MySettingsActivityTest {
    /**
     * Limit in milliseconds passed to every StandIn.await in this class; a condition not met
     * within it fails the surrounding assertTrue.
     */
    private static final long WAIT = 15000;
    /**
     * Robolectric's application, used in the log-out test to reach the cache directory and the
     * queue of started activities.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.wifi("HomeWiFi");
        app = RuntimeEnvironment.getApplication();
        StandIn.logIn("test", "123456");
        // The stored SSID matches the current Wi-Fi, which is what lets the firmware row pass its
        // LAN check; version 101 is one below the 102 the upgrade tests expect, so an upgrade is
        // offered.
        storeDevice("HomeWiFi", 101);
        // Set so the log-out test can check that this value survives the clearing of everything
        // else.
        SPManager.getInstance().setIsGuide("guide");
        // Both flags are statics that outlive a test; the cloud and offline tests lower them after
        // setUp and before building the activity.
        Constant.isLocalNet = true;
        UiConstant.isOnlineStatus = true;
    }

    /**
     * Keeps the persisted device record and the Constant statics in agreement, so code reading
     * either sees the same device; for example ssid HomeWiFi and version 101 store
     * {"ip":HOST,"sn":"KT03A1B2C3","version":"101","wifiSSID":"HomeWiFi"}, with the version quoted
     * as a string while Constant.VERSION holds the int 101.
     */
    private static void storeDevice(String ssid, int version) {
        SPManager.getInstance().setKT03AllInfo("{\"ip\":\"" + StandIn.HOST + "\",\"sn\":\"KT03A1B2C3\",\"version\":\""
                + version + "\",\"wifiSSID\":\"" + ssid + "\"}");
        Constant.URL_KT03 = StandIn.HOST;
        Constant.SN = "KT03A1B2C3";
        Constant.VERSION = version;
        Constant.SSID = ssid;
    }

    /**
     * Parses StandIn's current state on every call, so each check sees fresh values; the exception
     * is wrapped so the helper can be used inside the lambdas handed to StandIn.await.
     */
    private static JsonObject state() {
        try {
            return JsonParser.parseString(StandIn.state()).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean deviceSays(String key, String value) {
        // Compares as text, so boolean flags are matched as "true" or "false"; a key missing from
        // the state makes get return null and the call throw.
        return state().get(key).getAsString().equals(value);
    }

    /**
     * Counts entries of the state's commands array whose nested command.type equals type, so a
     * test can tell one sent command from a duplicate; zero when none match.
     */
    private static int commands(String type) {
        int n = 0;
        for (JsonElement c : state().getAsJsonArray("commands")) {
            if (c.getAsJsonObject().getAsJsonObject("command").get("type").getAsString().equals(type)) {
                n++;
            }
        }
        return n;
    }

    private static boolean toastIs(String text) {
        // Looks only at the latest toast; with no toast shown the latest text is null and the
        // result is false.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private static MySettingsActivity settings() {
        // A fresh instance on each call, brought through create, start, resume and visible by
        // setup, so it rereads stored settings such as the LED preference.
        return Robolectric.buildActivity(MySettingsActivity.class).setup().get();
    }

    private static void click(MySettingsActivity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The shown dialog whose message contains text, or null. */
    private static AlertDialog dialogSaying(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // A dialog that was shown and later dismissed fails isShowing, so an offer already
            // answered cannot match a later search.
            if (d instanceof AlertDialog && d.isShowing()) {
                CharSequence message = shadowOf((AlertDialog) d).getMessage();
                // Matches on a substring of the message; the first matching dialog in shown order
                // wins.
                if (message != null && message.toString().contains(text)) {
                    return (AlertDialog) d;
                }
            }
        }
        return null;
    }

    @Test
    public void ledSwitchOnTheLanDrivesTheLedAndIsKept() {
        MySettingsActivity a = settings();
        UISwitchButton led = a.findViewById(R.id.ui_switch_button_show);
        // setUp stores no LED preference, and the switch starts checked.
        assertTrue(led.isChecked());
        led.performClick();
        assertTrue(StandIn.await(() -> deviceSays("led", "false"), WAIT));
        // On the LAN the choice is persisted, "0" for off.
        assertEquals("0", SPManager.getInstance().getKT03ShowLed());

        // A second screen must read the stored "0" and start unchecked; clicking it turns the LED
        // back on and stores "1".
        MySettingsActivity again = settings();
        UISwitchButton kept = again.findViewById(R.id.ui_switch_button_show);
        assertFalse(kept.isChecked());
        kept.performClick();
        assertTrue(StandIn.await(() -> deviceSays("led", "true"), WAIT));
        assertEquals("1", SPManager.getInstance().getKT03ShowLed());
    }

    @Test
    public void ledSwitchInCloudModeSendsCommandsThroughTheCloud() {
        // Lowered before the screen is built so it opens in cloud mode.
        Constant.isLocalNet = false;
        UISwitchButton led = settings().findViewById(R.id.ui_switch_button_show);
        led.performClick();
        // Each click must yield exactly one command of its own type, and the device flag must
        // follow.
        assertTrue(StandIn.await(() -> commands("led_light_close") == 1 && deviceSays("led", "false"), WAIT));
        led.performClick();
        assertTrue(StandIn.await(() -> commands("led_light_open") == 1 && deviceSays("led", "true"), WAIT));
        // In cloud mode the LED preference is not written; it stays at the empty value it had,
        // unlike the LAN case.
        assertEquals("", SPManager.getInstance().getKT03ShowLed());
    }

    @Test
    public void cloudSendFailureIsTold() {
        Constant.isLocalNet = false;
        // The cloud URL is pointed at a port on HOST where the send fails, so the failure toast is
        // expected instead of a command.
        Constant.URL_NET = "http://" + StandIn.HOST + ":9";
        settings().findViewById(R.id.ui_switch_button_show).performClick();
        assertTrue(StandIn.await(() -> toastIs("云端发送失败"), WAIT));
    }

    @Test
    public void voiceSwitchOnTheLanTurnsTheVoiceOn() {
        UISwitchButton voice = settings().findViewById(R.id.ui_switch_button);
        // Voice starts off, unlike the LED.
        assertFalse(voice.isChecked());
        voice.performClick();
        assertTrue(StandIn.await(() -> deviceSays("voice", "true"), WAIT));
    }

    @Test
    public void voiceSwitchInCloudModeSendsOnlyTheOnCommand() {
        Constant.isLocalNet = false;
        UISwitchButton voice = settings().findViewById(R.id.ui_switch_button);
        voice.performClick();
        assertTrue(StandIn.await(() -> commands("kt03_voice_open") == 1 && deviceSays("voice", "true"), WAIT));
        // The second click turns the voice off and the third on again; only the open command
        // reaches the cloud, so after three clicks there are two commands in all and no close
        // command.
        voice.performClick();
        voice.performClick();
        assertTrue(StandIn.await(() -> commands("kt03_voice_open") == 2, WAIT));
        assertEquals(2, state().getAsJsonArray("commands").size());
    }

    @Test
    public void firmwareUpgradeFromSettingsUpgradesTheKt03() {
        MySettingsActivity a = settings();
        TextView label = a.findViewById(R.id.tv_firmware_upgrade_version_code);
        // The label shows the version stored by setUp.
        assertEquals("101", label.getText().toString());
        click(a, R.id.rl_1_my_settings_ota_upgrade);
        // The offer is awaited rather than read at once, because it appears asynchronously after
        // the click.
        assertTrue(StandIn.await(() -> dialogSaying("新固件") != null, WAIT));
        dialogSaying("新固件").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(StandIn.await(() -> toastIs("升级成功"), WAIT));
        // Label, static version and StandIn's own record all move to 102 once the success toast is
        // shown.
        assertEquals("102", label.getText().toString());
        assertEquals(102, Constant.VERSION);
        assertEquals(102, state().get("version").getAsInt());
    }

    @Test
    public void aFailedFirmwareUpgradeClosesItsProgress() {
        MySettingsActivity a = settings();
        click(a, R.id.rl_1_my_settings_ota_upgrade);
        assertTrue(StandIn.await(() -> dialogSaying("新固件") != null, WAIT));
        // Redirected only after the offer is up, so the check that produced the offer still
        // reached the device while the upgrade request itself fails against port 1 of HOST.
        Constant.URL_KT03 = StandIn.HOST + ":1";
        dialogSaying("新固件").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A progress dialog must first appear and then close on the failure; waiting on the
        // closing alone would also pass if no progress dialog were ever shown.
        assertTrue(StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, WAIT));
        assertTrue(StandIn.await(() -> !ShadowDialog.getLatestDialog().isShowing(), WAIT));
    }

    @Test
    public void firmwareUpgradeIsRefusedOffTheLanOnTheHotspotAndOffline() {
        // Each refusal is read right after its click without waiting, so each is decided
        // synchronously; this first one comes from a Wi-Fi that differs from the stored SSID.
        StandIn.wifi("OfficeNet");
        MySettingsActivity a = settings();
        click(a, R.id.rl_1_my_settings_ota_upgrade);
        assertEquals("非局域网环境下不支持固件升级", ShadowToast.getTextOfLatestToast());

        // Storing the device under the hotspot's own SSID passes the LAN check, so the direct-mode
        // refusal is the one shown.
        storeDevice("Aigo KT03-A1B2C3", 101);
        StandIn.wifi("Aigo KT03-A1B2C3");
        click(a, R.id.rl_1_my_settings_ota_upgrade);
        assertEquals("直连模式不支持固件升级", ShadowToast.getTextOfLatestToast());

        // Back on the matching home network with only the online flag down, the offline refusal is
        // reached.
        storeDevice("HomeWiFi", 101);
        StandIn.wifi("HomeWiFi");
        UiConstant.isOnlineStatus = false;
        click(a, R.id.rl_1_my_settings_ota_upgrade);
        assertEquals("离线状态下不支持固件升级", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerDeviceIsStoredAndReLinkedAndAPostponedUpgradeDoesNothing() throws Exception {
        // StandIn's device now reports 102, above the stored 101: the app answers with the
        // up-to-date toast, rewrites the stored record to 102 and relinks user test with that
        // version.
        StandIn.get("/stand-in/set?version=102");
        MySettingsActivity a = settings();
        click(a, R.id.rl_1_my_settings_ota_upgrade);
        assertTrue(StandIn.await(() -> toastIs("当前固件已是最新版本"), WAIT));
        assertTrue(SPManager.getInstance().getKT03ALLInfo().contains("\"version\":\"102\""));
        assertTrue(StandIn.await(() -> state().getAsJsonObject("links").getAsJsonObject("test")
                .get("version").getAsString().equals("102"), WAIT));

        // Set back to 101 so the next click finds newer firmware and offers it again.
        StandIn.get("/stand-in/set?version=101");
        click(a, R.id.rl_1_my_settings_ota_upgrade);
        assertTrue(StandIn.await(() -> dialogSaying("新固件") != null, WAIT));
        AlertDialog offer = dialogSaying("新固件");
        // Declining closes the offer without starting a progress dialog, and the static version
        // stays at 101.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(StandIn.await(() -> !offer.isShowing(), WAIT));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(101, Constant.VERSION);
    }

    @Test
    public void mainActivityChecksTheFirmwareAfterALocalConnect() {
        // Opening MainActivity with the setUp state (LAN, version 101) is enough to bring up the
        // offer, with no click on the settings screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StandIn.await(() -> dialogSaying("新固件") != null, WAIT));
        dialogSaying("新固件").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(StandIn.await(() -> Constant.VERSION == 102, WAIT));
        assertEquals(102, state().get("version").getAsInt());
        // Accepting the upgrade must not close the main screen.
        assertFalse(main.isFinishing());
    }

    @Test
    public void hardwareDescriptionIsComingSoon() {
        click(settings(), R.id.rl_1_my_settings_hardware_description);
        // The toast is read straight after the click, so it is shown synchronously.
        assertEquals("敬请期待", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutClearsEverythingAndReturnsThroughSplashToLogin() throws Exception {
        // MainActivity is opened first so the test can check that log-out finishes it as well as
        // the settings screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MySettingsActivity a = settings();
        // A file placed in the cache directory; its removal shows that the cache was cleared.
        File cached = new File(app.getCacheDir(), "cached.txt");
        assertTrue(cached.createNewFile());

        click(a, R.id.rl_1_my_settings_logout);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the first prompt must leave the user logged in and the screen open.
        exit.getWindow().findViewById(R.id.btn_user_home_cancel).performClick();
        assertTrue(StandIn.await(() -> !exit.isShowing(), WAIT));
        assertTrue(UserModule.getInstance().isLogin());
        assertFalse(a.isFinishing());

        click(a, R.id.rl_1_my_settings_logout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The second click builds a new dialog rather than reshowing the cancelled one.
        assertTrue(confirm != exit);
        confirm.getWindow().findViewById(R.id.btn_user_home_makesure).performClick();
        assertTrue(StandIn.await(main::isFinishing, WAIT));
        assertTrue(a.isFinishing());
        assertFalse(UserModule.getInstance().isLogin());
        // The device record is emptied while the guide flag from setUp is kept.
        assertEquals("", SPManager.getInstance().getKT03ALLInfo());
        assertEquals("guide", SPManager.getInstance().getIsGuide());
        assertFalse(cached.exists());

        // getNextStartedActivity removes intents in start order; intents without a component or
        // for other classes are skipped until the Splash intent is reached, and a drained queue
        // yields null and fails the next assertion.
        Intent next;
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(SplashActivity.class.getName())));
        assertNotNull(next);
        // Splash is started with the very intent log-out produced and must go on to start
        // LoginActivity.
        Robolectric.buildActivity(SplashActivity.class, next).setup();
        assertTrue(StandIn.await(() -> {
            Intent login = shadowOf(app).getNextStartedActivity();
            return login != null && login.getComponent().getClassName().equals(LoginActivity.class.getName());
        }, WAIT));
    }
}
