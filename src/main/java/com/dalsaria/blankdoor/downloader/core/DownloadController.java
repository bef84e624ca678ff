/*
 * Connects one download entry to a worker thread and to a handler. startDownload submits a new
 * DownloadTask to the executor, and the task calls back here. Each event is posted to the handler
 * with the entry as obj and a what code: 1 cancelled, 2 progress, 3 paused, 4 completed. pause and
 * cancel only set flags on the shared entry, which the running task checks between reads; resume
 * clears the pause flag and submits a fresh task.
 */
package com.dalsaria.blankdoor.downloader.core;

import android.os.Handler;
import android.os.Message;

import com.dalsaria.blankdoor.downloader.DownloadConfig;
import com.dalsaria.blankdoor.downloader.util.NetworkMonitor;
import com.dalsaria.blankdoor.downloader.entry.DownloadEntry3;

import java.util.concurrent.ExecutorService;

public class DownloadController implements DownloadTask.DownloadCallback {
    private Handler handler;
    private ExecutorService executor;
    private DownloadEntry3 entry;
    private DownloadConfig manager;

    public DownloadController(DownloadEntry3 entry, Handler handler, ExecutorService executor, DownloadConfig manager) {
        this.entry = entry;
        this.handler = handler;
        this.executor = executor;
        this.manager = manager;
    }

    public void pause() {
        entry.isPaused = true;
    }

    public void cancel() {
        entry.isCannceled = true;
    }

    public void resume() {
        restartDownload();
    }

    private void restartDownload() {
        entry.isPaused = false;
        entry.isSupportRange = true;
        try {
            startDownload();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void startDownload() {
        DownloadTask downTask = new DownloadTask(entry, this,manager);
        executor.execute(downTask);
    }

    private void sendMessage(DownloadEntry3 entry, int happen) {
        Message msg = handler.obtainMessage();
        msg.what = happen;
        msg.obj = entry;
        handler.sendMessage(msg);
    }

    @Override
    public synchronized void onProgress(int finished) {
        // The argument is ignored and progress comes from entry.currentLength. The zero-length
        // check avoids dividing by zero. Clamping keeps progress at or below 100: 2500 of 10000
        // gives 25.0, and 10100 of 10000 is cut to 10000, giving 100.
        if (NetworkMonitor.getInstance().isNetAvailable()&&entry.totalLength!=0) {
            if (entry.currentLength > entry.totalLength) entry.currentLength = entry.totalLength;
            entry.progress = (float) entry.currentLength / (float) entry.totalLength * 100;
            sendMessage(entry, 2);
        }
    }

    @Override
    public synchronized void onCompleted() {
        sendMessage(entry, 4);
    }

    /**
     * 下载暂停
     */
    @Override
    public synchronized void onPaused() {
        sendMessage(entry, 3);
    }

    @Override
    public void onCancelled() {
        sendMessage(entry, 1);
    }

    public DownloadEntry3 getEntry() {
        return entry;
    }
}
