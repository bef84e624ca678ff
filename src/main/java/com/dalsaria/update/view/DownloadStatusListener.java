/*
 * Watches download entries for the update dialog and turns each status change into a progress
 * update, a delayed hand-off of the finished file, or a stopped task plus a failure message to the
 * dialog's handler. Only entries whose id matches the update's direct or store download URL are
 * acted on.
 */
package com.dalsaria.update.view;

import android.os.Handler;
import android.os.Message;

import com.dalsaria.blankdoor.downloader.DownloadConfig;
import com.dalsaria.blankdoor.downloader.entry.DownloadEntry3;
import com.dalsaria.blankdoor.downloader.observer.EntryObserver;

class DownloadStatusListener extends EntryObserver {

    final UpdateDialog dialog;

    DownloadStatusListener(UpdateDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onEntryUpdated(DownloadEntry3 info) {
        if (info != null && (info.id.equals(dialog.updateInfo.getDownUrl())
                || info.id.equals(dialog.updateInfo.getMktDownUrl()))) {
            switch (info.status) {
                case downloading:
                case idle:
                case waiting:
                case connecting:
                case pauseding:
                case resumed:
                    // A zero length on either side keeps the last value; otherwise, for example,
                    // 512 of 2048 bytes gives 100*512/2048 = 25, computed in long so the product
                    // cannot overflow int.
                    if (info.totalLength != 0 && info.currentLength != 0) {
                        dialog.progress = (int) (100L * info.currentLength / info.totalLength);
                    }

                    dialog.progressBar.setProgress(dialog.progress);

                    break;
                case completed:

                    dialog.progressBar.setProgress(100);

                    // A no-argument Handler posts to the calling thread's looper; the file is
                    // opened 200 ms later, after the bar has been set to full.
                    Handler handler = new Handler();
                    handler.postDelayed(new CompletedFileOpener(this, info), 200);

                    break;
                default:
                    // Every other status counts as failure: the task is stopped and message 55
                    // makes the handler restore the buttons and show an error toast.
                    DownloadConfig.getInstance(dialog.activity).stopTask(true, info.url, info.id);

                    Message msg = new Message();
                    msg.what = 55;
                    dialog.handler.sendMessage(msg);

                    break;
            }
        }
    }
}
