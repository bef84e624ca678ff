/*
 * Hands a finished download's file to the dialog, taking the entry's own file path when it has one
 * and otherwise asking the download configuration for the file kept under the entry's URL.
 */
package com.dalsaria.update.view;

import com.dalsaria.blankdoor.downloader.DownloadConfig;
import com.dalsaria.blankdoor.downloader.entry.DownloadEntry3;

import java.io.File;

class CompletedFileOpener implements Runnable {

    final DownloadStatusListener listener;
    final DownloadEntry3 info;

    CompletedFileOpener(DownloadStatusListener listener, DownloadEntry3 info) {
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run() {
        if (this.info.filePath != null) {
            listener.dialog.onDownloadFinished(new File(info.filePath));
        } else {
            File apk = DownloadConfig.getInstance(listener.dialog.activity).getFile(info.url);
            listener.dialog.onDownloadFinished(apk);
        }
    }
}
