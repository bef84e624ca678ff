/*
 * Watches system package install, change, replace and remove broadcasts and passes installs and
 * removals on to the home screen's tiles. The static register and unregister pair keeps at most
 * one receiver per Context in a shared map, so delivery stops only when unregister is called with
 * the same Context. onReceive strips the package URI prefix and routes by action. Removals and
 * additions reach HomeLayout only while MainActivity has an instance whose current screen is a
 * HomeLayout.
 */
package com.tv.zhuangjibibei.download.filedl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tv.zhuangjibibei.MainActivity;
import com.tv.zhuangjibibei.util.DebugLog;
import com.tv.zhuangjibibei.screen.HomeLayout;
import com.tv.zhuangjibibei.screen.ScreenHost;

import java.util.HashMap;
import java.util.Map;

public class AppInstallReceiver extends BroadcastReceiver {
    /**
     * Keyed by the registering Context; a second register call for the same Context is ignored,
     * and unregister removes the entry.
     */
    private static Map<Context, AppInstallReceiver> receivers = new HashMap<Context, AppInstallReceiver>();
    private AppInstallListener listener;

    public AppInstallReceiver(AppInstallListener listener) {
        this.listener = listener;
    }

    public static void register(Context context, AppInstallListener listener) {
        if (receivers.containsKey(context)) {
            DebugLog.log("this context is already registered.");
            return;
        }

        AppInstallReceiver receiver = new AppInstallReceiver(listener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_CHANGED");
        filter.addAction("android.intent.action.PACKAGE_REPLACED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        // Package broadcasts carry a package: URI as their data, so the filter needs this scheme
        // to match them.
        filter.addDataScheme("package");
        context.registerReceiver(receiver, filter);
        receivers.put(context, receiver);
        DebugLog.log("AppInstallReceiver registered.");
    }

    public static void unregister(Context context) {
        // remove returns null when this Context was never registered, so a repeated unregister
        // does nothing.
        AppInstallReceiver receiver = receivers.remove(context);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            DebugLog.log("AppInstallReceiver is unregistered.");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = null;
        try {
            DebugLog.log("intent action = " + intent.getAction());
            String packageName = intent.getDataString();
            if (packageName != null) {
                // The data string looks like package:com.example.app; cutting the 8-character
                // prefix leaves com.example.app.
                packageName = packageName.substring("package:".length());
                action = intent.getAction();
                if (action.equals("android.intent.action.PACKAGE_REMOVED")) {  // uninstall
                    onPackageRemoved(packageName);
                } else if (action.equals("android.intent.action.PACKAGE_ADDED")) {  // install
                    onPackageAdded(packageName);
                } else if (action.equals("android.intent.action.PACKAGE_REPLACED")
                        || action.equals("android.intent.action.PACKAGE_CHANGED")) {  // update
                    onPackageReplaced(packageName);
                }
            }
        } catch (Exception e) {
            // Any exception from parsing or from the screen callbacks is printed and not rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on this receiver instance, so removal and addition handling run one at a time.
     */
    private synchronized void onPackageRemoved(String packageName) {
        // Does nothing when there is no activity instance or the visible screen is not a
        // HomeLayout; this handler keeps no record of events skipped that way.
        if (MainActivity.getInstance() != null) {
            ScreenHost current = MainActivity.getInstance().getScreen();
            if (current instanceof HomeLayout) {
                ((HomeLayout) current).onTileUninstalled(packageName);
            }
        }
    }

    private synchronized void onPackageAdded(String packageName) {
        if (MainActivity.getInstance() != null) {
            ScreenHost current = MainActivity.getInstance().getScreen();
            if (current instanceof HomeLayout) {
                ((HomeLayout) current).onTileInstalled(packageName);
            }
        }
    }

    private synchronized void onPackageReplaced(String packageName) {
    }
}
