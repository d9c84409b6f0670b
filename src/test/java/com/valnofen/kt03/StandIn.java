/*
 * Gives tests a running server for the cloud and device endpoints plus helpers to drive the app
 * against it. start launches the server from its source file in a child JVM only when nothing
 * answers on CLOUD yet, resets its state and rewrites the app's static addresses; process keeps
 * that child for a shutdown hook. get is the single HTTP call behind start, answers and state,
 * logIn relies on await to pump the main looper, and wifi shapes the network state the app reads.
 */
package com.valnofen.kt03;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.espressif.iot.esptouch.EsptouchTask;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.dao.User;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in KT03 and cloud of stubs/server once per test JVM, and points the app at it. */
public final class StandIn {
    /** The loopback address the stand-in binds: 127.0.0.1 unless -Dstandin.host says another. */
    public static final String HOST = System.getProperty("standin.host", "127.0.0.1");
    public static final String CLOUD = "http://" + HOST + ":8080";
    private static Process process;

    private StandIn() {
    }

    /** Starts (or resets) the stand-in and points the app's settings at this machine. */
    public static synchronized void start() throws Exception {
        // A server that already answers, from an earlier test in this JVM or started by hand, is
        // reused instead of launching another.
        if (!answers()) {
            File source = new File("stubs/server/KT03StandIn.java");
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // Running a .java file directly uses the JDK's single-file source launcher; the host
            // property is passed on so the server binds the address the tests call.
            process = new ProcessBuilder(java, "-Dstandin.host=" + HOST, source.getPath()).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // Blocks until the ready line, echoing earlier output; if the child exits first,
            // readLine gives null, the loop stops and the reset request below throws.
            while ((line = out.readLine()) != null && !line.contains("KT03 stand-in ready")) {
                System.out.println(line);
            }
            final Process started = process;
            // Keeps reading the child's merged output so a full pipe cannot stall the server; as a
            // daemon thread it does not keep the JVM alive.
            Thread drain = new Thread(() -> {
                try {
                    while (out.readLine() != null) {
                        // keep the pipe empty
                    }
                } catch (Exception ignored) {
                }
            });
            drain.setDaemon(true);
            drain.start();
            Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        }
        get("/stand-in/reset");
        // Rewritten on every start because these are mutable statics that another test may have
        // changed.
        Constant.URL_NET = CLOUD;
        com.valnofen.usermodule.business.util.Constant.URL_USER = CLOUD;
        Constant.BROADCAST_HOST = HOST;
        EsptouchTask.targetHost = HOST;
    }

    /**
     * Any failure, such as a refused connection or an error status, counts as not running.
     */
    private static boolean answers() {
        try {
            get("/stand-in/state");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** GET on the stand-in cloud; answers the body. */
    public static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(CLOUD + path).openConnection();
        // The short connect timeout keeps answers quick when nothing listens; the longer read
        // timeout allows slow replies.
        c.setConnectTimeout(2000);
        c.setReadTimeout(10000);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    /** Logs the account in through UserModule, as the login screen does, and waits for it. */
    public static void logIn(String username, String password) {
        // The AtomicReference carries the user out of the callback; onFailure leaves it null, so a
        // refused login shows up as the assertion failing after 15 seconds.
        AtomicReference<User> user = new AtomicReference<>();
        UserModule.getInstance().login(username, password, new UserModule.OnPostListener<User>() {
            @Override
            public void onSuccess(User data) {
                user.set(data);
            }

            @Override
            public void onFailure(String error) {
            }
        });
        assertTrue(await(() -> user.get() != null, 15000));
    }

    /** The stand-in's device and cloud state as JSON text. */
    public static String state() throws Exception {
        return get("/stand-in/state");
    }

    /** Puts the phone on the Wi-Fi network named ssid (null: no network at all). */
    public static void wifi(String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null clears both the Wi-Fi info and the active network, so the app sees no connection at
        // all.
        if (ssid == null) {
            wifi.setWifiEnabled(false);
            shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
            shadowOf(connectivity).setActiveNetworkInfo(null);
            return;
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // A fixed BSSID plus a connected TYPE_WIFI network make the phone look fully joined to
        // ssid.
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds, for at most timeoutMs of real time. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // idle runs the tasks posted to the main looper, so callbacks delivered there can
            // change the condition; the 50 ms sleep gives background threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return condition.getAsBoolean();
    }
}
