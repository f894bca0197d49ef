/*
 * Static wrapper over two private SharedPreferences files, each reopened by name on every call.
 * All writes use apply, so a new value is visible to readers in the process at once, while the
 * disk write happens in the background.
 */
package com.evdevel.hifi.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdevel.hifi.model.Constants;

/**
 * The app's preferences in two files: the user's data (Constants.HIFIDB), wiped by clearHoloInfo,
 * and the pending logout (Constants.HOLOLOGOUT), which outlives that wipe until clearLogoutInfo.
 */
public class SharedPreferenceHelper {

    private static SharedPreferences holo(Context context) {
        return context.getSharedPreferences(Constants.HIFIDB, Context.MODE_PRIVATE);
    }

    private static SharedPreferences logout(Context context) {
        return context.getSharedPreferences(Constants.HOLOLOGOUT, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is not stored.
     */
    public static String getStringText(Context context, String key) {
        return holo(context).getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public static void setStringText(Context context, String key, String value) {
        holo(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        // A key that has never been stored reads as false.
        return holo(context).getBoolean(key, false);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        holo(context).edit().putBoolean(key, value).apply();
    }

    public static void clearHoloInfo(Context context) {
        // Clears only the Constants.HIFIDB file; the logout values stay until clearLogoutInfo
        // runs.
        holo(context).edit().clear().apply();
    }

    public static boolean getLogoutBool(Context context, String key) {
        // As with getBoolean, a missing key reads as false.
        return logout(context).getBoolean(key, false);
    }

    public static void setLogoutBool(Context context, String key, boolean value) {
        logout(context).edit().putBoolean(key, value).apply();
    }

    public static String getLogoutString(Context context, String key) {
        // Returns null when the key is not stored.
        return logout(context).getString(key, null);
    }

    public static void setLogoutString(Context context, String key, String value) {
        logout(context).edit().putString(key, value).apply();
    }

    public static void clearLogoutInfo(Context context) {
        logout(context).edit().clear().apply();
    }
}
