/*
 * Base for Robolectric screen tests. Before each test it resets StandIn, puts the phone on
 * HomeWiFi and keeps the Application so that subclasses can read the activities it recorded as
 * started. openMain stores the guide flag and a KT03 record at StandIn.HOST before it builds
 * MainActivity. next then takes the screen that a click started and builds it from that intent.
 * The other helpers click views, read labels, wait for toasts, or move the phone from Wi-Fi to a
 * connected mobile network.
 */
package com.valnofen.kt03.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.business.codelibrary.db.SPManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the account, help and upgrade screen tests: phone on HomeWiFi, stand-in reset. */
public abstract class AccountAndHelp {
    /**
     * Milliseconds that StandIn.await gets for background work, such as a toast shown after a
     * network reply.
     */
    public static final long WAIT = 15000;
    protected Application app;

    @Before
    public void startStandIn() throws Exception {
        StandIn.start();
        StandIn.wifi("HomeWiFi");
        app = RuntimeEnvironment.getApplication();
    }

    /** The home screen, with user test's KT03 (on HomeWiFi) stored, on the phone's current network. */
    public static MainActivity openMain() {
        // Stores the same flag that GuideActivity's understand button stores, so MainActivity
        // starts without routing to the guide.
        SPManager.getInstance().setIsGuide("guide");
        SPManager.getInstance().setKT03AllInfo("{\"ip\":\"" + StandIn.HOST
                + "\",\"sn\":\"KT03A1B2C3\",\"version\":\"101\",\"wifiSSID\":\"HomeWiFi\"}");
        // setup() runs create, start and resume, so the screen's start-up work is already under
        // way when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The next started activity, which must be this screen, created from its intent. */
    public <T extends Activity> T next(Class<T> screen) {
        // Each call consumes the oldest recorded intent, so calls must follow the order in which
        // screens were started; the assert fails if another screen came first.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent hands its extras, such as WebActivity's URL, to the
        // new screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static boolean toast(String text) {
        // Waits up to WAIT for any toast with exactly this text, since toasts that follow a
        // network reply appear later; it returns false on timeout instead of failing.
        return StandIn.await(() -> ShadowToast.showedToast(text), WAIT);
    }

    public void mobileData() {
        // Clears StandIn's Wi-Fi first, then makes ConnectivityManager report a connected
        // TYPE_MOBILE network, so the app sees mobile data rather than no network.
        StandIn.wifi(null);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        0, true, NetworkInfo.State.CONNECTED));
    }
}
