/*
 * Reads and writes boolean flags in one shared preferences file opened in multi-process mode.
 * putBoolean uses commit, so the value has been written by the time it returns.
 */
package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 布尔型设置项
 */
public class SdkSettings {
    private static final String PREFS_NAME = "excl_lb_settings";

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }
}
