/*
 * Fetches one byte range of a file with an HTTP Range request and writes it at the matching offset
 * of the shared temp file. Ranges are numbered from 1: range index covers bytes
 * chunkSize*(index-1) to chunkSize*index-1, and the thread resumes after the bytes already
 * downloaded in it. Progress goes to the owning DownloadTask and to its ChunkListener in batches.
 * pause, resumeDownload and cancel act through the paused and finished flags and a private
 * monitor.
 */
package com.tv.zhuangjibibei.download.filedl.task;

import com.tv.zhuangjibibei.MainActivity;
import com.tv.zhuangjibibei.b.AppConfig;
import com.tv.zhuangjibibei.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {
    private final Object lock = new Object();
    /**
     * Bytes of this range already written; set to -1 after a failed run, which DownloadTask reads
     * through getDownloaded to restart the range.
     */
    private int downloaded;// 下载的进度
    private URL url;
    private File file;
    private int chunkSize;// 负责下载文件的大小
    private DownloadTask owner;
    private int index = -1; // 线程id 1,2,3...
    /**
     * Set when the stream ends or by cancel; the read loop stops once it sees it.
     */
    private boolean finished = false;
    private volatile boolean paused = false;
    private ChunkListener listener;

    public DownloadThread(DownloadTask owner, URL url, File file,
                          int chunkSize, int downloadedSize, int index, ChunkListener listener) {
        this.url = url;
        this.file = file;
        this.chunkSize = chunkSize;
        this.owner = owner;
        this.index = index;
        this.downloaded = downloadedSize;
        this.listener = listener;
    }

    @Override
    public void run() {
        // A range whose saved bytes already reach chunkSize makes no request.
        if (downloaded < chunkSize) {// 未下载完成
            InputStream inStream = null;
            RandomAccessFile threadfile = null;
            try {
                HttpURLConnection http = (HttpURLConnection) url
                        .openConnection();
                http.setConnectTimeout(5 * 1000);
                // The Host header is added only when the URL points at a mirror, so mirror
                // requests still name the original host.
                if (url.toString().indexOf("app.market.example") < 0) {
                    http.addRequestProperty("Host", "app.market.example");
                }

                http.setRequestMethod("GET");
                // Example: chunkSize 4, index 3 and downloaded 1 give startPos 9 and endPos 11.
                int startPos = chunkSize * (index - 1) + downloaded;// 开始位置

                int endPos = chunkSize * index - 1;// 结束位置
                http.setRequestProperty("Range", "bytes=" + startPos
                        + "-" + endPos);// 设置获取实体数据的范围
                http.setRequestProperty("Connection", "Keep-Alive");

                inStream = http.getInputStream();
                byte[] buffer = new byte[4096];
                int offset = 0;
                threadfile = new RandomAccessFile(this.file, "rw");
                // When AppConfig reports no mounted or writable SD card, the file is made readable
                // by all users.
                if (!AppConfig.sdcardMounted || !AppConfig.sdcardWritable) {
                    this.file.setReadable(true, false);
                }
                threadfile.seek(startPos );
                int tempRecived = 0;
                int count = 0;
                // Reading stops at end of stream or when cancel sets finished.
                while (!finished && (offset = inStream.read(buffer)) != -1) {
                    threadfile.write(buffer, 0, offset);
                    downloaded += offset;
                    tempRecived += offset;
                    // Progress is flushed on the first read and then on every 20th read, plus when
                    // the range is full. Example: twenty 4096-byte reads are reported as 81920
                    // bytes at once, with one database write.
                    if (count % 20 == 0 || downloaded == chunkSize) {
                        owner.addDownloaded(tempRecived);
                        owner.saveChunkProgress(this.index, downloaded);
                        listener.onProgress(tempRecived);
                        tempRecived = 0;
                        count = 0;
                    }
                    ++count;

                    // A pause takes effect after the current buffer is written; the thread waits
                    // on lock until resumeDownload or cancel clears paused and notifies.
                    if (this.paused) {
                        synchronized (lock) {
                            while (paused) {
                                lock.wait();
                            }
                        }
                    }
                }
                // 完成并且执行回调
                owner.addDownloaded(tempRecived);
                // Flushes the bytes read since the last batch; when the range filled exactly,
                // tempRecived is already 0 here.
                owner.saveChunkProgress(this.index, downloaded);
                listener.onProgress(tempRecived);
                try {
                    inStream.close();
                } catch (Exception e) {
                }
                // Reached only after the stream ends or reading is stopped; a failed run instead
                // leaves downloaded at -1.
                finished = true;

            } catch (IOException e) {
                // A value of -1 tells DownloadTask's polling loop to start a replacement thread
                // for this range.
                downloaded = -1;
                e.printStackTrace();
                listener.onFailure();
                // For an IOException, a toast posted to the UI thread tells the user that storage
                // is short and asks them to free space and retry.
                MainActivity.getInstance().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ToastUtils.showToast(MainActivity.getInstance(),"空间不足，请清理后再试");
                    }
                });
            } catch (Exception e) {
                downloaded = -1;
                e.printStackTrace();
                listener.onFailure();
            } finally {
                try {
                    if (threadfile != null) {
                        threadfile.close();
                    }
                    if (inStream != null) {
                        inStream.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 下载是否完成
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Wakes a paused thread before setting finished, so its read loop can exit.
     */
    public void cancel() {
        if (this.paused) {
            paused = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }
        finished = true;
    }

    public void pause() {
        paused = true;
    }

    public void resumeDownload() {
        paused = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * 已经下载的内容大小
     */
    public long getDownloaded() {
        return downloaded;
    }

}
