package com.valnofen.kt03.business.codelibrary.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03InfoObject;
import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Network-state and small string helpers. The methods without a Context use the application
 * context given to init(Context), which the Application calls once.
 */
public class Tools {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * True when the phone is on the KT03's own hotspot ("direct mode"): the current Wi-Fi name
     * contains KT03 (the hotspots are called "Aigo KT03…").
     */
    public static boolean isKT03Wifi() {
        if (!isWifi(sContext)) {
            return false;
        }
        String ssid = getCurrentSSID(sContext);
        return ssid != null && ssid.contains("KT03");
    }

    /**
     * True when the phone is on Wi-Fi and the stored KT03 Wi-Fi name equals the current one
     * (the same test SplashActivity writes inline), so the KT03 can be reached on the LAN.
     */
    public static boolean isLocalWifi() {
        if (!isWifi(sContext)) {
            return false;
        }
        String ssid = getCurrentSSID(sContext);
        if (TextUtils.isEmpty(ssid)) {
            return false;
        }
        KT03InfoObject info = new Gson().fromJson(SPManager.getInstance().getKT03ALLInfo(), KT03InfoObject.class);
        if (info == null || TextUtils.isEmpty(info.getWifiSSID())) {
            return false;
        }
        return info.getWifiSSID().equals(ssid);
    }

    /**
     * True when some network is connected and available.
     */
    public static boolean testConnectivityManager() {
        return testConnectivityManager(sContext);
    }

    public static boolean testConnectivityManager(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.isAvailable();
    }

    /**
     * True when the active connection is a connected Wi-Fi.
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * WifiInfo.getSSID() wraps a UTF-8 name in double quotes; this removes them. A name without
     * surrounding quotes (or null) is returned unchanged.
     */
    public static String whetherToRemoveTheDoubleQuotationMarks(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Signs a cloud request: the parameters sorted by name as name=value joined with "&", then
     * the key appended, hashed with MD5 (lower-case hex).
     */
    public static String getSignature(HashMap<String, String> params, String key) throws Exception {
        List<String> names = new ArrayList<String>(params.keySet());
        Collections.sort(names);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                sb.append("&");
            }
            sb.append(names.get(i)).append("=").append(params.get(names.get(i)));
        }
        sb.append(key);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] digest = md5.digest(sb.toString().getBytes(Constant.CODE));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            String h = Integer.toHexString(b & 0xFF);
            if (h.length() == 1) {
                hex.append('0');
            }
            hex.append(h);
        }
        return hex.toString();
    }

    /**
     * GET on the cloud (Constant.URL_NET + path), answered as text within Constant.TIME_OUT.
     * Used by the code library and the update checks.
     */
    public static String getFromNet(String path) throws Exception {
        return AsyncHttpClient.getDefaultInstance()
                .executeString(new AsyncHttpGet(Constant.URL_NET + path), null)
                .get(Constant.TIME_OUT, TimeUnit.MILLISECONDS);
    }

    private static String getCurrentSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }
        return whetherToRemoveTheDoubleQuotationMarks(wifiInfo.getSSID());
    }
}
