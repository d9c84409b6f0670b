package com.valnofen.usermodule.ui.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Input rules and messages of the user screens.
 */
public class UiUtil {
    /**
     * 6 to 16 letters or digits.
     */
    private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,16}$");

    /**
     * Characters a nickname may not hold: anything but Chinese characters, letters and digits.
     */
    private static final String NICKNAME_REMOVED = "[^a-zA-Z0-9\u4E00-\u9FA5]";

    public static boolean isPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }

    /**
     * The text shown for a failure handed to onFailure or uploadException: the server's message as
     * it is, or "未知错误" when there is none.
     */
    public static String getErrorReason(String error) {
        if (TextUtils.isEmpty(error)) {
            return "未知错误";
        }
        return error;
    }

    /**
     * Removes every character other than Chinese characters, letters and digits. Applying it twice
     * gives the same text.
     */
    public static String stringFilter(String str) {
        return str.replaceAll(NICKNAME_REMOVED, "");
    }
}
