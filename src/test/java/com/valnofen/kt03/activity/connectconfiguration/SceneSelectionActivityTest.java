/*
 * Robolectric tests for the two scene buttons of SceneSelectionActivity. iv_internet_wifi looks
 * for a KT03 on the current Wi-Fi, and iv_no_internet_wifi joins a KT03 hotspot taken from the
 * scan results and then looks for the device. Each test starts StandIn on "HomeWiFi" with the
 * "demo" account logged in and points Constant.URL_KT03 at an address where nothing answers, so
 * any device the app finds must come from discovery. The tests drive clicks, then advance the main
 * looper clock with idleFor to cross the 10 s search window and the 21 s hotspot attempt. Success
 * shows in the stored device info, the cloud link, the Constant fields and a restart from splash
 * to main screen.
 */
package com.valnofen.kt03.activity.connectconfiguration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static com.valnofen.kt03.activity.connectconfiguration.Kt03Net.awaitNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choose the configuration scene, find a KT03 already on the Wi-Fi or join its hotspot. */
@RunWith(RobolectricTestRunner.class)
public class SceneSelectionActivityTest {
    /**
     * System WifiManager of the test application; its shadow supplies scan results and records the
     * networks the app configures and enables.
     */
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        // StandIn is started before the Wi-Fi and login steps, which go through it.
        StandIn.start();
        StandIn.wifi("HomeWiFi");
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        StandIn.logIn("demo", "654321");
        // The old device address leads nowhere, so Constant.URL_KT03 can only equal StandIn.HOST
        // after a successful discovery.
        Constant.URL_KT03 = Kt03Net.NOWHERE;
    }

    /**
     * Builds a WPA2 scan result at -50 dBm on 2412 MHz; the last BSSID digit is the SSID length
     * mod 10, e.g. "HomeWiFi" (8) gives 02:00:00:00:00:08 and "Aigo KT03-5E21" (14) gives ...:04,
     * so the two results used together differ.
     */
    private static ScanResult scanned(String ssid) {
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + ssid.length() % 10, "[WPA2-PSK]", -50, 2412);
    }

    /**
     * setup() runs create, start and resume, so the buttons respond to clicks straight away.
     */
    private SceneSelectionActivity open() {
        return Robolectric.buildActivity(SceneSelectionActivity.class).setup().get();
    }

    /** The app restarts through the splash screen into the main screen with the KT03 found. */
    private void assertFoundAndRestarted() {
        Intent splash = awaitNext(SplashActivity.class.getName());
        Kt03Net.assertFoundStoredAndLinked("demo");
        assertEquals(StandIn.HOST, Constant.URL_KT03);
        assertEquals("KT03A1B2C3", Constant.SN);
        // Robolectric records started intents without launching them, so the splash intent is
        // built into a real SplashActivity here; only then can its start of MainActivity be seen.
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        awaitNext(MainActivity.class.getName());
    }

    @After
    public void tearDown() {
        // Constant and UiConstant fields are static and outlive a test in the same JVM, so they
        // are put back after every test.
        Kt03Net.restoreDefaults();
    }

    @Test
    public void kt03AlreadyOnTheRouterIsFoundStoredAndLinked() {
        // On HomeWiFi with StandIn answering, one click finds, stores and links the KT03 with no
        // further input.
        open().findViewById(R.id.iv_internet_wifi).performClick();
        assertFoundAndRestarted();
    }

    @Test
    public void internetWifiRefusedOffWifiAndOnTheKt03Hotspot() {
        SceneSelectionActivity activity = open();
        StandIn.wifi(null);
        activity.findViewById(R.id.iv_internet_wifi).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络设置提示", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitNext(Settings.ACTION_SETTINGS);

        StandIn.wifi("Aigo KT03-5E21");
        activity.findViewById(R.id.iv_internet_wifi).performClick();
        assertEquals("当前网络不允许重新配置", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(0, Kt03Net.state().get("probes").getAsInt());
    }

    @Test
    public void noKt03AnsweringWithinTenSecondsGoesToEspTouch() {
        // Discovery is sent to an address where nothing answers, so no KT03 replies; 11 s of
        // looper time passes the 10 s window.
        Constant.BROADCAST_HOST = Kt03Net.NOWHERE;
        open().findViewById(R.id.iv_internet_wifi).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        awaitNext(ConnectInitializeActivity.class.getName());
        // A failed search stores no device info, so stored() is null.
        assertNull(Kt03Net.stored());
    }

    @Test
    public void directConnectionJoinsTheKt03HotspotThenFindsIt() {
        shadowOf(wifi).setScanResults(Arrays.asList(scanned("HomeWiFi"), scanned("Aigo KT03-5E21")));
        open().findViewById(R.id.iv_no_internet_wifi).performClick();
        List<WifiConfiguration> joined = wifi.getConfiguredNetworks();
        assertEquals(1, joined.size());
        assertEquals("\"Aigo KT03-5E21\"", joined.get(0).SSID);
        assertEquals("\"AIGOKT03\"", joined.get(0).preSharedKey);
        assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);
        // the first probe goes out on the tick with 20 s left
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFoundAndRestarted();
    }

    @Test
    public void directConnectionWithoutKt03ShowsTheToastAfterACancelledScan() {
        shadowOf(wifi).setScanResults(Arrays.asList(scanned("HomeWiFi")));
        Constant.BROADCAST_HOST = Kt03Net.NOWHERE;
        SceneSelectionActivity activity = open();
        activity.findViewById(R.id.iv_internet_wifi).performClick();
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.findViewById(R.id.iv_no_internet_wifi).performClick();
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertFalse(activity.findViewById(R.id.iv_no_internet_wifi).isClickable());
        // the cancelled scan's 10 s do not end this 21 s attempt
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("无法连接KT03,请先确保KT03在当前环境下", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.iv_no_internet_wifi).isClickable());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
