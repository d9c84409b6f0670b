package com.valnofen.kt03.business.codelibrary.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences store of the app's small state. init(Context) must run once (from the
 * Application) before getInstance() is used. Every getter returns "" when nothing is stored.
 */
public class SPManager {

    private static final String SP_NAME = "kt03_sp";

    private static final String KEY_KT03_ALL_INFO = "KT03ALLInfo";
    private static final String KEY_KT03_AIR_INDEX = "KT03AirIndex";
    private static final String KEY_KT03_STATUS = "KT03Status";
    private static final String KEY_KT03_SHOW_LED = "KT03ShowLed";
    private static final String KEY_IS_GUIDE = "isGuide";

    private static Context sContext;
    private static SPManager instance;

    private SharedPreferences mPreferences;

    private SPManager(Context context) {
        mPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
        instance = null;
    }

    public static synchronized SPManager getInstance() {
        if (instance == null) {
            instance = new SPManager(sContext);
        }
        return instance;
    }

    private String get(String key) {
        return mPreferences.getString(key, "");
    }

    private void set(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    /**
     * JSON of KT03InfoObject {ip, sn, version, wifiSSID}. Same key as setKT03AllInfo.
     */
    public String getKT03ALLInfo() {
        return get(KEY_KT03_ALL_INFO);
    }

    public void setKT03AllInfo(String info) {
        set(KEY_KT03_ALL_INFO, info);
    }

    /**
     * JSON of the last complete AirIndex.
     */
    public String getKT03AirIndex() {
        return get(KEY_KT03_AIR_INDEX);
    }

    public void setKT03AirIndex(String airIndex) {
        set(KEY_KT03_AIR_INDEX, airIndex);
    }

    /**
     * "局域网在线", "局域网离线", "云端在线" or "云端离线".
     */
    public String getKT03Status() {
        return get(KEY_KT03_STATUS);
    }

    public void setKT03Status(String status) {
        set(KEY_KT03_STATUS, status);
    }

    /**
     * "1" LED on, "0" off, "" never set.
     */
    public String getKT03ShowLed() {
        return get(KEY_KT03_SHOW_LED);
    }

    public void setKT03ShowLed(String showLed) {
        set(KEY_KT03_SHOW_LED, showLed);
    }

    /**
     * "guide" once the guide has been seen.
     */
    public String getIsGuide() {
        return get(KEY_IS_GUIDE);
    }

    public void setIsGuide(String isGuide) {
        set(KEY_IS_GUIDE, isGuide);
    }
}
