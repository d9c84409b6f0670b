package com.valnofen.kt03.activity.connectconfiguration;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.util.UiConstant;

import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the KT03 network tests: configuration, reset and rediscovery. */
public final class Kt03Net {
    /** A loopback address where nothing listens: no KT03 answers there. */
    public static final String NOWHERE = "127.0.0.250";

    private Kt03Net() {
    }

    /** Puts back the app's device settings these tests change, for the tests that run after them. */
    public static void restoreDefaults() {
        Constant.URL_KT03 = "";
        Constant.SN = "";
        Constant.SSID = "";
        Constant.VERSION = 0;
        Constant.isLocalNet = true;
        UiConstant.isResetShow = false;
        UiConstant.isFirstConfigure = true;
    }


    public static void storeDevice(String ip, String sn) {
        SPManager.getInstance().setKT03AllInfo("{\"ip\":\"" + ip + "\",\"sn\":\"" + sn + "\",\"version\":\"100\",\"wifiSSID\":\"HomeWiFi\"}");
    }

    /** The device info the app keeps (SPManager), or null. */
    public static JsonObject stored() {
        String info = SPManager.getInstance().getKT03ALLInfo();
        return info == null || info.isEmpty() ? null : JsonParser.parseString(info).getAsJsonObject();
    }

    public static JsonObject state() {
        try {
            return JsonParser.parseString(StandIn.state()).getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The cloud's link of the account, or null. */
    public static JsonObject link(String username) {
        JsonObject links = state().getAsJsonObject("links");
        return links.has(username) ? links.getAsJsonObject(username) : null;
    }

    /** Waits for the next started screen (class name, or the action of an intent without one). */
    public static Intent awaitNext(String screen) {
        Intent[] next = new Intent[1];
        StandIn.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 15000);
        String started = next[0] == null ? null
                : next[0].getComponent() == null ? next[0].getAction() : next[0].getComponent().getClassName();
        assertEquals(screen, started);
        return next[0];
    }

    /** The KT03 of the stand-in is stored, set as the app's device and linked to the account. */
    public static void assertFoundStoredAndLinked(String username) {
        assertEquals(StandIn.HOST, stored().get("ip").getAsString());
        assertEquals("KT03A1B2C3", stored().get("sn").getAsString());
        assertEquals("101", stored().get("version").getAsString());
        assertEquals("HomeWiFi", stored().get("wifiSSID").getAsString());
        assertTrue(StandIn.await(() -> link(username) != null, 15000));
        assertEquals("KT03A1B2C3", link(username).get("sn").getAsString());
        assertEquals(StandIn.HOST, link(username).get("ip").getAsString());
    }
}
