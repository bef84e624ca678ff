/*
 * Receives cancel, pause and resume broadcasts for downloads and passes their extras to a
 * DownloadActionListener. As with the install receiver, register keeps one receiver per Context in
 * a static map and ignores repeat calls, and unregister with the same Context detaches it. Every
 * broadcast is read for the download key in the "key" extra. Cancel also reads "pn", and resume
 * reads an int "state".
 */
package com.tv.zhuangjibibei.download.filedl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

public class DownloadActionReceiver extends BroadcastReceiver{
    private static Map<Context, DownloadActionReceiver> receivers = new HashMap<Context, DownloadActionReceiver>();
    private DownloadActionListener listener;

    public DownloadActionReceiver(DownloadActionListener listener) {
        this.listener = listener;
    }
    public static void register(Context context, DownloadActionListener listener) {
        if (receivers.containsKey(context)) {
            return;
        }

        DownloadActionReceiver receiver = new DownloadActionReceiver(listener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalvino.downloadservice.cancel");
        filter.addAction("com.dalvino.downloadservice.pause");
        filter.addAction("com.dalvino.downloadservice.resume");
        context.registerReceiver(receiver, filter);
        receivers.put(context, receiver);
    }
    public static void unregister(Context context) {
        DownloadActionReceiver receiver = receivers.remove(context);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Missing string extras come back as null and are passed on unchanged.
        String key = intent.getStringExtra("key");
        String packName = intent.getStringExtra("pn");

        if (action.equals("com.dalvino.downloadservice.cancel")) {
            if (listener != null) {
                listener.onCancel(key, packName);
            }
        } else if (action.equals("com.dalvino.downloadservice.pause")) {
            if (listener != null) {
                listener.onPause(key);
            }
        } else if (action.equals("com.dalvino.downloadservice.resume")) {
            // Defaults to -1 when the sender put no state; the listener receives it as the state
            // to restore.
            int oldState = intent.getIntExtra("state", -1);
            if (listener != null) {
                listener.onResume(key, oldState);
            }
        }
    }
}
