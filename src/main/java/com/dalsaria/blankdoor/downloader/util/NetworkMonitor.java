/*
 * Process-wide holder of the application context, used to ask whether a network is available.
 */
package com.dalsaria.blankdoor.downloader.util;

import android.content.Context;

import com.tv.zhuangjibibei.util.NetworkUtil;

public class NetworkMonitor {
    private static NetworkMonitor instance;
    private Context context;

    public static synchronized NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isNetAvailable() {
        // Until init has run, context is null and the check reports the network as available.
        return context == null || NetworkUtil.isNetworkAvailable(context);
    }
}
