/*
 * Runnable that calls UpdateChecker.exit(); posted when a forced-update dialog is closed with
 * Back.
 */
package com.dalsaria.update.view;

import com.dalsaria.update.UpdateChecker;

class ServiceStopTask implements Runnable {
    final UpdateDialog dialog;

    ServiceStopTask(UpdateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        UpdateChecker.exit();
    }
}
