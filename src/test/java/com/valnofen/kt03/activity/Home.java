package com.valnofen.kt03.activity;

import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.KT03Module;
import com.valnofen.kt03.util.UiConstant;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.concurrent.ExecutorService;

/** Set-up shared by the home screen tests. */
public final class Home {
    public static final String SN = "KT03A1B2C3";

    private Home() {
    }

    /** Stand-in reset, the phone on the given Wi-Fi, the process-wide flags as after a fresh start. */
    public static void start(String ssid) throws Exception {
        StandIn.start();
        StandIn.wifi(ssid);
        Constant.isLocalNet = false;
        Constant.SN = null;
        UiConstant.isOnlineStatus = false;
        KT03Module.getInstance().setCancelKT03AirInfo(false);
    }

    /** test/123456 logged in, its KT03 stored at ip as SplashActivity leaves it, the guide seen. */
    public static void logInWithDevice(String ip) {
        StandIn.logIn("test", "123456");
        SPManager.getInstance().setKT03AllInfo("{\"ip\":\"" + ip + "\",\"sn\":\"" + SN + "\",\"version\":\"101\",\"wifiSSID\":\"HomeWiFi\"}");
        Constant.URL_KT03 = ip;
        SPManager.getInstance().setIsGuide("guide");
    }

    /** An address on the stand-in's host where nothing answers. */
    public static String deadAddress() {
        return StandIn.HOST + ":1";
    }

    private static Field field(String name) throws Exception {
        Field f = KT03Module.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** True once the online check has seen the cancel flag and dropped its timer. */
    public static boolean pollingEnded() {
        try {
            return field("timerOnline").get(KT03Module.getInstance()) == null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Stops KT03Module's polling, which would outlive the test in the shared singleton. */
    public static void stopPolling() throws Exception {
        Timer timer = (Timer) field("timerOnline").get(KT03Module.getInstance());
        if (timer != null) {
            timer.cancel();
            field("timerOnline").set(KT03Module.getInstance(), null);
        }
        ExecutorService air = (ExecutorService) field("scheduledExecutorService").get(KT03Module.getInstance());
        if (air != null) {
            air.shutdownNow();
            field("scheduledExecutorService").set(KT03Module.getInstance(), null);
        }
        ExecutorService poll = (ExecutorService) field("mExecutor").get(KT03Module.getInstance());
        if (poll != null) {
            poll.shutdownNow();
        }
    }

    /** Whether the stand-in's state (device and cloud) contains the text. */
    public static boolean standInHas(String text) {
        try {
            return StandIn.state().contains(text);
        } catch (Exception e) {
            return false;
        }
    }
}
