// Stand-in for the logging library class com.goyourfly.ln.Ln: only the members this app calls.
package com.goyourfly.ln;

import android.util.Log;

/**
 * Static log calls that go to android.util.Log under one tag.
 */
public class Ln {

    private static final String TAG = "Ln";

    private Ln() {
    }

    public static int d(String msg) {
        return Log.d(TAG, String.valueOf(msg));
    }

    public static int v(String msg) {
        return Log.v(TAG, String.valueOf(msg));
    }

    public static int e(String msg) {
        return Log.e(TAG, String.valueOf(msg));
    }
}
