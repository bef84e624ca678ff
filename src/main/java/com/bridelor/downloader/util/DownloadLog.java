/*
 * Sends error messages to the Android log under the tag "downloader".
 */
package com.bridelor.downloader.util;

import android.util.Log;

public class DownloadLog {

    public static void error(String str) {
        Log.e("downloader", str);
    }
}
