// Stand-in for the channel reader (com.apksource): a build made here carries no channel, so the fallback is returned.
package com.apksource;

import android.content.Context;

public class ApkSourceUtils {
    public static String getApkPathOr(Context context, String def) {
        return def;
    }
}
