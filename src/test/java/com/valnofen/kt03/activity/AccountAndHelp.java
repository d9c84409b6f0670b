package com.valnofen.kt03.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.business.codelibrary.db.SPManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the account, help and upgrade screen tests (jobs 24 to 31). */
public final class AccountAndHelp {
    public static final long WAIT = 15000;

    private AccountAndHelp() {
    }

    /** Logs in through UserModule against the stand-in, as SplashActivityTest does. */
    public static void logIn(String username, String password) {
        SplashActivityTest.logIn(username, password);
    }

    /** Opens the home screen of user test, whose KT03 is on HomeWiFi, with the phone on the given Wi-Fi. */
    public static MainActivity openMain(String ssid) {
        SPManager.getInstance().setIsGuide("guide");
        SPManager.getInstance().setKT03AllInfo("{\"ip\":\"" + StandIn.HOST
                + "\",\"sn\":\"KT03A1B2C3\",\"version\":\"101\",\"wifiSSID\":\"HomeWiFi\"}");
        StandIn.wifi(ssid);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Puts the phone on mobile data only. */
    public static void mobileData() {
        StandIn.wifi(null);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** True once a toast with this text has been shown. */
    public static boolean toast(String text) {
        return StandIn.await(() -> ShadowToast.showedToast(text), WAIT);
    }
}
