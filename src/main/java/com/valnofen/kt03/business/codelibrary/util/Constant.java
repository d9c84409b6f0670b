/*
 * Holds the charset name, service and broadcast addresses, device state and type codes, and the
 * current KT03's address, version, SSID, serial number and local-network flag as global statics.
 */
package com.valnofen.kt03.business.codelibrary.util;

public class Constant {
    public static final String CODE = "UTF-8";
    /**
     * Written by the broadcast classes from the UDP reply or the device info result.
     */
    public static String URL_KT03 = "";
    public static String URL_NET = "http://api.vendor.example";
    public static String BROADCAST_HOST = "255.255.255.255";
    public static final int DEVICE_NORMAL=0;
    public static final int DEVICE_ADD=1;
    public static final int DEVICE_DELETE=2;
    public static final int DEVICE_UPDATE=3;
    public static final String CONDITIONER = "1";
    public static final String PURIFIER = "2";
    public static final String OTHER = "3";
    public static int VERSION = 0;
    public static String SSID = "";
    public static String SN = "";
    /**
     * The broadcast classes set this true when they adopt a device.
     */
    public static boolean isLocalNet = true;
    public static final String  DB_DEVICE_INFO = "aigo_deviceinfo";
    public static final long TIME_OUT=10000;
}
