package com.valnofen.kt03.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valnofen.kt03.R;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.MainActivity;
import com.valnofen.kt03.activity.conditioner.Appliances;
import com.valnofen.kt03.business.kt03.DeviceModule;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the appliance tests. */
public final class ApplianceTab {
    public static final long WAIT = 15000;

    private ApplianceTab() {
    }

    /** Stores a learned appliance on the cloud only, as another phone would have. */
    public static void onCloud(String id, String type, String name, String status, String code) throws Exception {
        String json = "{\"conditionerId\":\"" + id + "\",\"deviceType\":\"" + type + "\",\"deviceName\":\"" + name
                + "\",\"status\":\"" + status + "\",\"openCode\":\"" + code + "\",\"closeCode\":\"" + code + "\"}";
        Appliances.onCloud(json);
    }

    /** Opens the main screen from the intent and taps the appliance tab. */
    public static ListView open(Intent intent) {
        return tab(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    private static ListView tab(MainActivity main) {
        main.findViewById(R.id.ll_1_home_appliance_control_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (ListView) main.findViewById(R.id.lv_1_home_appliance_control);
    }

    /**
     * The appliance tab listing 我的净化器 (1462000001, off, LRN-OPEN-01) and 我的其他电器 (1462000002, off,
     * LRN-OPEN-02) from the cloud, once both loads (the main screen's, then the tab's) have answered: the second
     * appliance reaches the cloud only after the first load, so no late answer undoes what the test does next.
     */
    public static ListView openWithTwoAppliances() throws Exception {
        onCloud("1462000001", "2", "我的净化器", "0", "LRN-OPEN-01");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StandIn.await(() -> DeviceModule.getInstance().getDeviceInfo().size() == 1, WAIT));
        onCloud("1462000002", "3", "我的其他电器", "0", "LRN-OPEN-02");
        ListView list = tab(main);
        assertTrue(StandIn.await(() -> names(list).size() == 2, WAIT));
        return list;
    }

    /** The names the list's laid-out rows show. */
    public static List<String> names(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_1_appliance_control_device_name)).getText().toString());
        }
        return names;
    }

    public static View row(ListView list, String name) {
        return list.getChildAt(names(list).indexOf(name));
    }

    /** The newest shown dialog whose window holds the view id, or null. */
    public static Dialog dialogWith(int viewId) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).getWindow().findViewById(viewId) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static JsonObject state() {
        try {
            return JsonParser.parseString(StandIn.state()).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user test's appliances on the cloud. */
    public static JsonArray cloud() {
        JsonObject all = state().getAsJsonObject("appliances");
        return all.has("test") ? all.getAsJsonArray("test") : new JsonArray();
    }

    /** The cloud's appliance with this id (null: the first), or null. */
    public static JsonObject cloud(String id) {
        for (JsonElement e : cloud()) {
            if (id == null || id.equals(e.getAsJsonObject().get("conditionerId").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The IR codes the stand-in KT03 has received, as JSON text. */
    public static String irCodes() {
        return state().get("irCodes").toString();
    }

    /** Whether the stand-in KT03 is learning a key. */
    public static boolean learning() {
        return state().get("learning").getAsBoolean();
    }

    public static boolean await(BooleanSupplier condition) {
        return StandIn.await(condition, WAIT);
    }
}
