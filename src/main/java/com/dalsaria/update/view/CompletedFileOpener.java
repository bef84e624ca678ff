package com.dalsaria.update.view;

import com.dalvino.downloader.StorageManager;
import com.dalvino.downloader.entity.DownloadInfo;

import java.io.File;

class CompletedFileOpener implements Runnable {

    final DownloadStatusListener listener;
    final DownloadInfo info;

    CompletedFileOpener(DownloadStatusListener listener, DownloadInfo info) {
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run() {
        if (this.info.filePath != null) {
            listener.dialog.onDownloadFinished(new File(info.filePath));
        } else {
            File apk = StorageManager.getInstance().getFile(info.url, listener.dialog.activity);
            listener.dialog.onDownloadFinished(apk);
        }
    }
}
