package com.valnofen.usermodule.business.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Keeps the logged-in user, the token and the login mode in SharedPreferences, so they survive a
 * restart of the process.
 */
public class SPUserManager {
    private static final String SP_NAME = "usermodule_user";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_LOGIN_MODE = "login_mode";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_AVATAR_URL = "avatar_url";
    private static final String KEY_SEX = "sex";
    private static final String KEY_AGE = "age";

    private SharedPreferences mPreferences;

    public SPUserManager(Context context) {
        mPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Never null: without a stored user the fields are empty (null strings, zero numbers).
     */
    public User getUser() {
        User user = new User();
        user.setUsername(mPreferences.getString(KEY_USERNAME, null));
        user.setNickname(mPreferences.getString(KEY_NICKNAME, null));
        user.setAvatarUrl(getAvatarUrl());
        user.setSex(mPreferences.getInt(KEY_SEX, 0));
        user.setAge(mPreferences.getInt(KEY_AGE, 0));
        return user;
    }

    public void setUser(User user) {
        mPreferences.edit()
                .putString(KEY_USERNAME, user.getUsername())
                .putString(KEY_NICKNAME, user.getNickname())
                .putString(KEY_AVATAR_URL, user.getAvatarUrl())
                .putInt(KEY_SEX, user.getSex())
                .putInt(KEY_AGE, user.getAge())
                .commit();
    }

    /**
     * The stored avatar URL, or null when there is none; "" is answered as null.
     */
    public String getAvatarUrl() {
        String url = mPreferences.getString(KEY_AVATAR_URL, null);
        return TextUtils.isEmpty(url) ? null : url;
    }

    public void setAvatarUrl(String url) {
        mPreferences.edit().putString(KEY_AVATAR_URL, url).commit();
    }

    /**
     * The session token, or null when logged out.
     */
    public String getToken() {
        return mPreferences.getString(KEY_TOKEN, null);
    }

    public void setToken(String token) {
        mPreferences.edit().putString(KEY_TOKEN, token).commit();
    }

    /**
     * The login mode, "" when logged out.
     */
    public String getLoginMode() {
        return mPreferences.getString(KEY_LOGIN_MODE, "");
    }

    public void setLoginMode(String loginMode) {
        mPreferences.edit().putString(KEY_LOGIN_MODE, loginMode).commit();
    }

    /**
     * Removes the user, the token and the login mode.
     */
    public void clear() {
        mPreferences.edit().clear().commit();
    }
}
