/*
 * Writes debug and info messages to Logcat under the single tag zjbb, so all of this output can be
 * filtered together.
 */
package com.tv.zhuangjibibei.util;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "zjbb";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
