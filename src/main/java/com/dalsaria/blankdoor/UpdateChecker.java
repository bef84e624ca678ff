/*
 * Checks a server for a newer build of the running app and, when there is one, hands its download
 * to the shared DownloadConfig. Later, on a key press, it opens the installer for the finished
 * file. The constructor registers an observer and runs the check on a background thread, and the
 * check passes the new entry back to the UI thread. The observer records the completed file in
 * pendingFile, and onKeyPressed uses it up once. stopListening detaches the observer and drops any
 * pending file.
 */
package com.dalsaria.blankdoor;

import android.app.Activity;
import android.text.TextUtils;

import com.dalsaria.blankdoor.downloader.DownloadConfig;
import com.dalsaria.blankdoor.downloader.entry.DownloadEntry3;
import com.dalsaria.blankdoor.downloader.entry.DownloadStatus;
import com.dalsaria.blankdoor.downloader.observer.EntryObserver;
import com.dalsaria.blankdoor.util.Config;
import com.tv.zhuangjibibei.util.ApkInstaller;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateChecker {
    private static final String ENTRY_ID = "blankdoor";

    private final Activity activity;
    /**
     * Set by the observer when the update download completes, then read and cleared by
     * onKeyPressed; null means there is nothing to install.
     */
    private File pendingFile;

    private final EntryObserver observer = new EntryObserver() {
        @Override
        public void onEntryUpdated(DownloadEntry3 entry) {
            // Only the entry created here, keyed by ENTRY_ID, can set the file, and only once its
            // status is completed; other downloads in the same registry are ignored.
            if (ENTRY_ID.equals(entry.id) && entry.status == DownloadStatus.completed) {
                // getFile maps the url to its md5-named file in the download folder, so this is
                // the path that belongs to that url.
                pendingFile = DownloadConfig.getInstance(activity).getFile(entry.url);
            }
        }
    };

    public UpdateChecker(Activity activity, String channel) {
        this.activity = activity;
        // The observer is registered before the check starts, so it is already listening by the
        // time the entry is added.
        DownloadConfig.getInstance(activity).addListener(observer);
        new Thread(new Runnable() {
            @Override
            public void run() {
                check();
            }
        }).start();
    }

    private void check() {
        try {
            String packageName = activity.getPackageName();
            // The package name is appended directly to Config.URL to form the query url.
            HttpURLConnection conn = (HttpURLConnection) new URL(Config.URL + packageName).openConnection();
            conn.setConnectTimeout(Config.CONNECT_TIMEOUT);
            conn.setReadTimeout(Config.READ_TIMEOUT);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            // The whole body is decoded as UTF-8 and parsed as one JSON object. Any failure here,
            // in the network calls or in the package lookup lands in the catch, and the check ends
            // without a download.
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            String url = json.optString("url");
            int versionCode = activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            // Downloads only when the reply has a non-empty url and a versionCode strictly above
            // the installed one. optInt gives 0 for a missing key, so a reply without versionCode
            // never passes against an installed versionCode of 0 or more.
            if (!TextUtils.isEmpty(url) && json.optInt("versionCode") > versionCode) {
                // reurl, reurl2 and md5v are copied from the reply unchanged, and totalLength
                // starts at 0.
                final DownloadEntry3 entry = new DownloadEntry3(ENTRY_ID, url, json.optString("reurl"), json.optString("reurl2"),
                        packageName, json.optString("md5v"), 0, null, null);
                // The entry is handed to DownloadConfig on the UI thread rather than on this
                // worker thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DownloadConfig.getInstance(activity).add(entry);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * keyCode is not examined, so any key opens the installer for a finished download. The field
     * is cleared before the call, so a second press does not open it again.
     */
    public void onKeyPressed(int keyCode) {
        if (pendingFile != null) {
            File file = pendingFile;
            pendingFile = null;
            ApkInstaller.openApkFile(activity, file, activity.getPackageName());
        }
    }

    /**
     * After this, completed downloads are no longer recorded, and a stored file will no longer be
     * opened by onKeyPressed.
     */
    public void stopListening() {
        DownloadConfig.getInstance(activity).removeListener(observer);
        pendingFile = null;
    }
}
