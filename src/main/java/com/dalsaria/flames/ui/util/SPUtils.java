/*
 * Stores each value as its toString() text in one private preferences file and reads it back as a
 * String.
 */
package com.dalsaria.flames.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values in the SDK's own preferences file.
 */
public class SPUtils {

    private static final String FILE_NAME = "flames_sp";

    public static void put(Context context, String key, Object object) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // apply() writes asynchronously. For example, put(ctx, "n", 5) stores "5", which get
        // returns as a String, not an Integer.
        sp.edit().putString(key, object == null ? null : object.toString()).apply();
    }

    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, defaultObject == null ? null : defaultObject.toString());
    }
}
