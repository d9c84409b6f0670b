package com.valnofen.usermodule.business.util;

/**
 * Constants of the user module.
 */
public class Constant {
    /**
     * Base address of the account server. Not final: the start and the tests point it elsewhere.
     */
    public static String URL_USER = "http://api.vendor.example";

    /**
     * Login mode stored after a user name and password login; only this mode may change its password.
     */
    public static final String NATIVE_LOGIN_MODE = "native";

    /**
     * Sent after a successful login, once the token and the user are stored.
     */
    public static final String BROADCAST_LOGIN = "com.valnofen.usermodule.login";

    /**
     * Received by LoginActivity: the screen behind it has routed on, so it closes.
     */
    public static final String BROADCAST_FINISH = "com.valnofen.usermodule.BROADCAST_FINISH";

    /**
     * Sent when the login screen is left without logging in.
     */
    public static final String BROADCAST_FINISH_LOGINACTIVITY = "FINISH_LOGINACTIVITY";
}
