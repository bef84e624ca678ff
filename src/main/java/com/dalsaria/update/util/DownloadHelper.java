/*
 * Queues one download with the shared DownloadConfig. When market is true it uses the market
 * build's URL and the com.dalvino package name; otherwise it uses the app's own download URL and
 * package name.
 */
package com.dalsaria.update.util;

import android.app.Activity;
import android.text.TextUtils;

import com.dalsaria.blankdoor.downloader.DownloadConfig;
import com.dalsaria.blankdoor.downloader.entry.DownloadEntry3;
import com.dalsaria.update.bean.UpdateInfo;

public class DownloadHelper {

    public static boolean startDownload(Activity activity, UpdateInfo info, boolean market) {
        String url = market ? info.getMktDownUrl() : info.getDownUrl();
        // An empty or null URL queues nothing and returns false.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String packName = market ? "com.dalvino" : activity.getPackageName();
        // The URL serves as both the entry id and its first address, and the fallback URLs and md5
        // are left null.
        DownloadConfig.getInstance(activity).add(new DownloadEntry3(url, url, null, null, packName, null, 0, null, null));
        return true;
    }
}
