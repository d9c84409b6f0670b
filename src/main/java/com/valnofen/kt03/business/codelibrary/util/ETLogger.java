/*
 * Wraps android Log so that each level logs only when its flag is set. Every flag starts false, so
 * nothing is printed until init() runs. The tag-less overloads use fixed tags.
 */
package com.valnofen.kt03.business.codelibrary.util;

import android.util.Log;

public class ETLogger {
    private static boolean info = false;

    private static boolean verse = false;

    private static boolean error = false;

    private static boolean debug = false;

    private static boolean waring = false;

    /**
     * Sets all five levels at once; no method here clears a flag, so after this call every wrapper
     * logs.
     */
    public static void init() {
        info = true;
        verse = true;
        error = true;
        debug = true;
        waring = true;
    }

    public static void info(String tag, String loggerStr) {
        if (info) {
            Log.i(tag, loggerStr);
        }
    }

    public static void verse(String tag, String loggerStr) {
        if (verse) {
            Log.v(tag, loggerStr);
        }
    }

    public static void error(String tag, String loggerStr) {
        if (error) {
            Log.e(tag, loggerStr);
        }
    }

    /**
     * Uses the fixed tag "ERROR" and shares the error flag with the tagged overload.
     */
    public static void error(String loggerStr) {
        if (error) {
            Log.e("ERROR", loggerStr);
        }
    }

    public static void debug(String tag, String loggerStr) {
        if (debug) {
            Log.d(tag, loggerStr);
        }
    }

    public static void waring(String tag, String loggerStr) {
        if (waring) {
            Log.w(tag, loggerStr);
        }
    }

    /**
     * Uses the fixed tag "DUB" and shares the debug flag with the tagged overload.
     */
    public static void debug(String loggerStr) {
        if (debug) {
            Log.d("DUB", loggerStr);
        }
    }


}
