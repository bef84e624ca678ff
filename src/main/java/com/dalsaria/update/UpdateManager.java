/*
 * Asks the update server whether a newer build exists and, when one qualifies, opens UpdateDialog
 * on the UI thread with the parsed UpdateInfo. A manual check or an updateMdl of "1" bypasses the
 * user's skip list.
 */
package com.dalsaria.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.apksource.ApkSourceUtils;
import com.dalsaria.update.bean.UpdateInfo;
import com.dalsaria.update.view.UpdateDialog;
import com.google.gson.Gson;
import com.tv.zhuangjibibei.download.Complete;
import com.tv.zhuangjibibei.download.JSONDownloader;

import java.net.URLEncoder;

public class UpdateManager {
    public static final String URL = "http://update.example/api/check";

    private final Activity activity;
    private final String appKey;

    public UpdateManager(Activity activity, String appKey) {
        this.activity = activity;
        this.appKey = appKey;
    }

    public void checkUpdate(final boolean manual) {
        try {
            String packageName = activity.getPackageName();
            // Package lookup and URL encoding failures land in the catch below, so the check is
            // dropped with only a stack trace.
            final int versionCode = activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            String channel = ApkSourceUtils.getApkPathOr(activity, "znds");
            JSONDownloader.start(URL + "?appkey=" + URLEncoder.encode(appKey, "UTF-8")
                    + "&packagename=" + packageName + "&versionCode=" + versionCode
                    + "&channel=" + URLEncoder.encode(channel, "UTF-8"), new Complete() {
                @Override
                public void complete(Object result) {
                    // A null result shows no prompt.
                    if (result == null) {
                        return;
                    }
                    // Gson returns null for empty input, hence the null check; malformed JSON
                    // throws instead.
                    final UpdateInfo info = new Gson().fromJson((String) result, UpdateInfo.class);
                    // Example: installed version 12, server code 15, an automatic check, updateMdl
                    // "0" and skip list "13,15" give no prompt, while the same check with manual
                    // true shows it.
                    if (info != null && info.getCode() > versionCode
                            && (manual || "1".equals(info.getUpdateMdl()) || !isSkipped(info.getCode()))) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stored so that UpdateChecker.exit can finish this activity.
                                UpdateChecker.host = activity;
                                activity.startActivity(new Intent(activity, UpdateDialog.class).putExtra("apkMessage", info));
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isSkipped(int code) {
        String skips = activity.getSharedPreferences("isSkip", Context.MODE_PRIVATE).getString("skip", "");
        // Codes are compared as exact strings, so "13, 15" does not match 15. An empty list splits
        // to one empty entry and matches nothing.
        for (String skip : skips.split(",")) {
            if (skip.equals(String.valueOf(code))) {
                return true;
            }
        }
        return false;
    }
}
