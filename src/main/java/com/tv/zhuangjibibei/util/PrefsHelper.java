/*
 * Reads and writes string values in one private SharedPreferences file named zjbb.
 */
package com.tv.zhuangjibibei.util;

import android.content.Context;

public class PrefsHelper {
    private static final String NAME = "zjbb";

    // null when the key was never written
    public static String getString(Context context, String key) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes the value out before returning, unlike apply.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
