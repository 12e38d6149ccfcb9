/*
 * The SDK's plain preferences (user id, scan and notification flags, the last shop's name and
 * point), kept in the "reaf" SharedPreferences file.
 */
package com.alvorix.reaf.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("reaf", Context.MODE_PRIVATE);
    }

    /** Null when the key is not set. */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    /** False when the key is not set. */
    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }
}
