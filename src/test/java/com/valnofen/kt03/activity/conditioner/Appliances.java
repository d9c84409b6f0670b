package com.valnofen.kt03.activity.conditioner;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.MainActivity;
import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.util.UiConstant;

import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the appliance tests: the account, the KT03 at home, appliances on the cloud. */
public final class Appliances {
    public static final String TOKEN = "tk-test-5f1c2a";
    /** An air conditioner of remote 101, off, its mode key sent last. */
    public static final String MY_AC = "{\"conditionerId\":\"101\",\"deviceType\":\"1\",\"deviceName\":\"我的空调\",\"status\":\"0\",\"conditionerStatus\":\"SC21F1\"}";

    private Appliances() {
    }

    /** test/123456 logged in, its KT03 stored, the flags set; the phone on HomeWiFi (LAN) or OfficeNet (cloud). */
    public static void atHome(boolean lan) throws Exception {
        StandIn.start();
        StandIn.wifi(lan ? "HomeWiFi" : "OfficeNet");
        StandIn.logIn("test", "123456");
        SPManager.getInstance().setKT03AllInfo("{\"ip\":\"" + StandIn.HOST
                + "\",\"sn\":\"KT03A1B2C3\",\"version\":\"101\",\"wifiSSID\":\"HomeWiFi\"}");
        SPManager.getInstance().setIsGuide("guide");
        Constant.URL_KT03 = StandIn.HOST;
        Constant.SN = "KT03A1B2C3";
        Constant.isLocalNet = lan;
        UiConstant.isOnlineStatus = true;
    }

    /** Puts an appliance on the cloud's list of test. */
    public static void onCloud(String deviceInfoJson) throws Exception {
        StandIn.get("/kt03/postDevice.json?token=" + TOKEN + "&username=test&deviceInfo="
                + URLEncoder.encode(deviceInfoJson, "UTF-8"));
    }

    /** Runs the main looper, its clock too (for layouts), until the condition holds, at most 15 s. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Opens the home screen's appliance tab and answers its list once the list has that many rows. */
    public static ListView applianceTab(MainActivity main, int rows) {
        main.findViewById(R.id.ll_1_home_appliance_control_button).performClick();
        assertTrue(await(() -> {
            ListView list = (ListView) main.findViewById(R.id.lv_1_home_appliance_control);
            return list != null && list.getChildCount() == rows;
        }));
        return (ListView) main.findViewById(R.id.lv_1_home_appliance_control);
    }

    /** Waits until the stand-in's state JSON holds every part. */
    public static boolean stateHas(String... parts) {
        return await(() -> {
            try {
                String state = StandIn.state();
                for (String part : parts) {
                    if (!state.contains(part)) {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The newest dialog, if it shows. */
    public static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }
}
