/*
 * Two device checks. One tells whether the active network is connected. The other tries to open a
 * local adb connection by setting the adb enable property and running adb connect to the loopback
 * address.
 */
package com.tv.zhuangjibibei.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        return info != null && info.isConnected();
    }

    /**
     * 打开本机 adb 并连接 127.0.0.1，连接成功返回 true
     */
    public static boolean adbConnect() {
        try {
            Runtime runtime = Runtime.getRuntime();
            // waitFor makes the property change finish before adb connect is attempted.
            runtime.exec("setprop persist.service.adb.enable 1").waitFor();
            Process child = runtime.exec("adb connect 127.0.0.1");
            // Standard output is read only after the process exits; success means the text
            // contains "connected to".
            child.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(child.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString().contains("connected to");
        } catch (Exception e) {
            return false;
        }
    }
}
