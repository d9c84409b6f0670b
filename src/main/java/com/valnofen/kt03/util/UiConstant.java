/*
 * Holds app-wide constants: problem indices, key strings, gas display labels, a purchase URL,
 * appliance-type codes and the photo directory. It also holds three static mutable flags that any
 * class can read and write.
 */
package com.valnofen.kt03.util;

import android.os.Environment;

import java.io.File;

public class UiConstant {

    public static final int COMMON_PROBLEM_ONE=1;
    public static final int COMMON_PROBLEM_TWO=2;
    public static final int COMMON_PROBLEM_THREE=3;
    public static final int COMMON_PROBLEM_FOUR=4;
    public static final int COMMON_PROBLEM_FIVE=5;
    public static final int COMMON_PROBLEM_SIX=6;
    public static final int COMMON_PROBLEM_SEVEN=7;

    public final static String COMMON_PROBLEM_INDEX="COMMON_PROBLEM_INDEX";

    /**
     * Evaluated once, when the class is first loaded, from the external storage path at that
     * moment; the directory is not created here.
     */
    public final static  File PHOTO_DIR = new File(Environment.getExternalStorageDirectory().getPath() + "/aigo_kt03/Photo/");

    /**
     * These are plain static fields, so they hold process-wide state and go back to these defaults
     * whenever the process starts again.
     */
    public static boolean isFirstConfigure = true;
    public static boolean isResetShow = false;
    public static boolean isOnlineStatus = false;

    public static final String GAS_VOC ="VOC";
    public static final String GAS_CO2 ="CO₂";
    public static final String GAS_PM25 ="PM2.5";
    public static final String GAS_JIAQUAN ="甲醛";
    public static final String GAS_ZAOYIN ="噪音";
    public static final String GAS_WENDU ="温度";
    public static final String GAS_SHIDU ="湿度";

    public static final String GAS_DETAIL_TYPE ="GAS_DETAIL_TYPE";
    public static final String GAS_DETAIL_VALUE ="GAS_DETAIL_VALUE";
    public static final String GAS_DETAIL_LEVEL ="GAS_DETAIL_LEVEL";

    public static final String FINISH_LAST_ACTIVITY ="FINISH_LAST_ACTIVITY";

    public static final String URL_BUY="http://api.vendor.example/pm25/healthyEquipment.html";

    public static final String APPLIANCE_CONTROL_AIR_CONDITIONER = "1";
    public static final String APPLIANCE_CONTROL_PURIFIER = "2";
    public static final String APPLIANCE_CONTROL_OTHER = "3";

}
