/*
 * Holds the activity that opened the update prompt; exit() finishes that activity and kills the
 * process.
 */
package com.dalsaria.update;

import android.app.Activity;
import android.os.Process;

public class UpdateChecker {
    public static Activity host;

    public static void exit() {
        if (host != null) {
            host.finish();
        }
        Process.killProcess(Process.myPid());
    }
}
