/*
 * Reacts to a package being added: when the added package is com.dalvino, it starts that package's
 * detail activity with the URL held in UpdateDialog.detailUrl and a DBUpdate transfer marker.
 */
package com.dalsaria.update.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalsaria.update.view.UpdateDialog;

public class PackageInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // getData() is checked for null before its scheme-specific part is read, because for a
        // package broadcast that part holds the package name.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && intent.getData() != null
                && "com.dalvino".equals(intent.getData().getSchemeSpecificPart())) {
            Intent detail = new Intent();
            detail.setAction("com.dalvino.action.act.detail");
            detail.putExtra("url", UpdateDialog.detailUrl);
            detail.putExtra("transfer", "DBUpdate");
            detail.setPackage("com.dalvino");
            // A receiver's context is not an Activity, so starting an activity from it needs a new
            // task.
            detail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(detail);
        }
    }
}
