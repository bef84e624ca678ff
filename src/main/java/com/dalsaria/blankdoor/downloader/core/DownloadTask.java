/*
 * Downloads one entry's URL into its destination file with HttpURLConnection. It resumes from
 * entry.currentLength with a Range header and writes through a memory-mapped region of the file.
 * run repeats download until an attempt sets finished; trytimes picks the URL, and each failure
 * either raises it for another pass or ends in onAllTriesFailed. Results go out through
 * DownloadCallback, while pause and cancel arrive as flags on the same shared entry, checked
 * between 3 KiB reads. An optional MD5 check decides success and reports a final mismatch to the
 * registered DownloadListener.
 */
package com.dalsaria.blankdoor.downloader.core;

import android.text.TextUtils;
import android.util.Log;

import com.dalsaria.blankdoor.downloader.DownloadConfig;
import com.dalsaria.blankdoor.downloader.utilities.FileUtil;
import com.dalsaria.blankdoor.downloader.util.UrlResolver;
import com.dalsaria.blankdoor.downloader.entry.DownloadEntry3;
import com.dalsaria.blankdoor.downloader.entry.DownloadStatus;
import com.dalsaria.blankdoor.downloader.observer.DownloadListener;
import com.dalsaria.blankdoor.downloader.observer.ListenerHolder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class DownloadTask implements Runnable {

    /**
     * DownloadController passes itself here.
     */
    private final DownloadCallback controller;

    /**
     * Loop flag for run, set once an attempt ends paused, cancelled, completed, given up or reset
     * to waiting.
     */
    private boolean finished = false;

    /**
     * trytimes 0, 1 and 2 are allowed, so there are at most three passes, and 2 marks the last try
     * in the checks below.
     */
    private int maxTries = 3;
    private DownloadConfig manager;
    private File destFile;
    private DownloadEntry3 entry;
    private FileChannel fileChannel;
    private String tag;
    private DownloadListener listener;

    public DownloadTask(DownloadEntry3 entry, DownloadCallback controller, DownloadConfig manager) {
        this.manager = manager;
        this.entry = entry;
        this.controller = controller;
        this.tag = System.currentTimeMillis() + "";
        this.destFile = manager.getFile(entry.url);
    }

    @Override
    public void run() {
        // Read once per run, so a listener registered later is not seen by this task; it may be
        // null, hence the null checks before use.
        listener = ListenerHolder.getInstance().getListener();
        // Ends when an attempt sets finished; the break covers an entry already at trytimes 3 or
        // more, which then gets no callback from here.
        while (!finished) {
            if (entry.trytimes < maxTries) {//设置最大下载次数
                log("download start: \n" + "trytimes: " + entry.trytimes + " packnames: " + entry.packName);
                download();
            } else {
                break;
            }
        }
    }

    /**
     * 下载
     */
    private void download() {
        BufferedInputStream bis = null;
        RandomAccessFile raf = null;
        // Clearing both flags discards any pause or cancel set before this attempt began.
        entry.status = DownloadStatus.downloading;

        entry.isCannceled = false;
        entry.isPaused = false;

        try {
            // Offsets from an earlier attempt refer to a file that is gone, so the counters
            // restart at zero and the path is resolved again; trytimes is kept.
            if (!destFile.exists()) {
                resetForRetry(entry);
                destFile = manager.getFile(entry.url);
                log("destFile is not exist");
            }

            HttpURLConnection conn = null;
            String downloadUrl = null;//请求链接
            // trytimes picks the source: 0 uses url, 1 uses reurl and 2 uses reurl2 when set. An
            // alternate starts from byte 0, because offsets from another source do not carry over;
            // any other value uses url.
            switch (entry.trytimes) {
                case 0:
                    downloadUrl = UrlResolver.resolve(entry.url.trim());//防止连接中有空格导致url解析错误
                    conn = (HttpURLConnection) new URL(downloadUrl.trim()).openConnection();
                    break;
                case 1:
                    if (!TextUtils.isEmpty(entry.reurl)) {
                        downloadUrl = UrlResolver.resolve(entry.reurl.trim());
                        conn = (HttpURLConnection) new URL(downloadUrl.trim()).openConnection();
                        entry.currentLength = 0;
                    }
                    break;
                case 2:
                    if (!TextUtils.isEmpty(entry.reurl2)) {
                        downloadUrl = UrlResolver.resolve(entry.reurl2.trim());
                        conn = (HttpURLConnection) new URL(downloadUrl.trim()).openConnection();
                        entry.currentLength = 0;
                    }
                    break;
                default:
                    downloadUrl = UrlResolver.resolve(entry.url.trim());//防止连接中有空格导致url解析错误
                    conn = (HttpURLConnection) new URL(downloadUrl.trim()).openConnection();
                    break;
            }
            Log.e("xcccc", "tempUrl:" + downloadUrl);
            log("downloadurl: " + downloadUrl);

            // Covers tries 1 and 2 when the alternate is empty: url is used again with
            // currentLength kept, so that attempt can still resume.
            if (conn == null) {
                downloadUrl = UrlResolver.resolve(entry.url.trim());//防止连接中有空格导致url解析错误
                conn = (HttpURLConnection) new URL(downloadUrl.trim()).openConnection();
            }
            entry.tempurl = downloadUrl;

            //设置是否使用缓存
            conn.setDefaultUseCaches(false);
            conn.setUseCaches(false);

            //设置此 URLConnection 的 doOutput 字段的值。URL 连接可用于**输入和/或输出**。
            // 如果打算使用 URL 连接进行输出，则将 DoOutput 标志设置为 true；如果不打算使用，则设置为 false。默认值为 false。
            conn.setDoOutput(false);

            //设置 URLConnection.getInputStream()
            //是否从HTTP请求中获取响应,如果true,那么就可以获已从服务器获取数据了
            conn.setDoInput(true);

            // With redirects off, a 3xx reply falls into the non-200/206 branch below and uses up
            // a try.
            conn.setInstanceFollowRedirects(false);

            ///设置请求方法
            conn.setRequestMethod("GET"); // 设置请求方式
            // 设置连接超时时间，单位毫秒
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            conn.setRequestProperty("Connection", "close");
            // Identity encoding keeps getContentLength and the byte offsets in terms of the file's
            // own bytes, which the mapped write relies on.
            conn.setRequestProperty("Accept-Encoding", "identity");

            //字节设置多少长度可以读取
            int rangeStart = entry.currentLength - 1;//当前下载的长度-1
            if (entry.totalLength <= 0 || rangeStart < 0) {
                rangeStart = 0;
            } else if (entry.totalLength > 0 && rangeStart > entry.totalLength - 1) {
                rangeStart = 0;
            }

            //字节设置读取范围为(currentLength,正无穷大)
            if (entry.currentLength != 0) {//第一次链接不用设置
                conn.setRequestProperty("Range", "bytes=" + entry.currentLength + "-");
            }

            conn.connect();
            int responseCode = conn.getResponseCode();
            chmodFile(destFile.getPath());

            // Applies only to a target under the app cache dir. Free space must reach twice the
            // content length plus 64 MiB, so 10 MiB of content needs 84 MiB free; otherwise the
            // "space" IOException routes to onNoMemory.
            long availableSize = FileUtil.getCacheSpace(manager.getFilePathDir());
            if (manager.getFilePathDir().contains(manager.getContext().getCacheDir().toString()) && availableSize < (conn.getContentLength() * 2 + 64 * 1024 * 1024)) {
                throw new IOException("space");
            }

            if (responseCode == HttpURLConnection.HTTP_PARTIAL //断点续传的返回码
                    || responseCode == HttpURLConnection.HTTP_OK  //开始从起点下载
                    ) {
                //当总长度等于0时才获取文件总长度
                if (entry.totalLength == 0) {
                    entry.totalLength = conn.getContentLength();
                }
                raf = new RandomAccessFile(destFile, "rw");

                // 断点下载的文件长度
                int fileLength = conn.getContentLength();
                // A 200 means the Range was not honoured and the whole file follows, so writing
                // restarts at offset 0.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    entry.currentLength = 0;
                }

                fileChannel = raf.getChannel();
                // Maps exactly the bytes this response carries, starting at the resume offset:
                // resuming at 4000 with a 6000-byte 206 maps file bytes 4000 to 9999, growing the
                // file if it is shorter.
                MappedByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, entry.currentLength, fileLength);
                int bufferSize = 3 * 1024;
                // 3K为buffer块
                byte[] buff = new byte[bufferSize];

                // 定义输入流
                inputStream = conn.getInputStream();
                bis = new BufferedInputStream(inputStream);

                int temp;
                // Stops at end of stream or as soon as pause or cancel is flagged from another
                // thread; each chunk of up to 3 KiB is reported at once.
                while (!entry.isCannceled && !entry.isPaused && (temp = bis.read(buff, 0, bufferSize)) != -1) {
                    buffer.put(buff, 0, temp);
                    entry.currentLength = entry.currentLength + temp;

                    //通知进度
                    controller.onProgress(entry.currentLength);
                }
                bis.close();
                // Entered when the full length arrived or the stream ended without a pause or
                // cancel; a paused or cancelled attempt skips verification.
                if (entry.currentLength == entry.totalLength || ((!entry.isPaused && !entry.isCannceled)
                )) {
                    // A size mismatch on try 0 or 1 deletes the file and moves to the next try; on
                    // the last try the file goes on to the MD5 or success step anyway.
                    if (destFile.length() != entry.totalLength && entry.trytimes < maxTries - 1) {
                        log(entry.packName + " downloading failed: downloading file length is not the same");
                        resetAndDeleteFile(entry, destFile);
                    } else {
                        //md5校验成功认定为下载成功,md5为空说明没有使用md5校验
                        if (!TextUtils.isEmpty(entry.md5v)) {
                            String fileMD5 = FileUtil.getFileMd5(destFile);
                            Log.e("xcc", "fileMd5:" + fileMD5 + "entry.md5v:" + entry.md5v);
                            if (fileMD5.equals(entry.md5v)) {
                                entry.progress = 100;
                                entry.status = DownloadStatus.completed;
                            } else {
                                log(entry.packName + " downloading failed: md5 is not the same");
                                // Only the last try reports the mismatch. resetAndDeleteFile then
                                // raises trytimes from 2 to 3, which reaches maxTries and gives
                                // up, while a mismatch on try 0 or 1 just retries with the next
                                // URL.
                                if (entry.trytimes == maxTries - 1 && listener != null) {
                                    //MD5校验失败之后回调
                                    listener.onMd5Error(entry.tempurl, destFile);
                                }
                                resetAndDeleteFile(entry, destFile);
                                if (entry.trytimes >= maxTries) {
                                    onAllTriesFailed();
                                }
                            }
                        } else {//没有md5的直接认定为下载成功了
                            log(entry.packName + " download success: " + "trytimes: " + entry.trytimes + " ");
                            entry.progress = 100;
                            entry.status = DownloadStatus.completed;
                        }
                    }

                }
            } else {
                // Any other status, redirects included, uses up a try; on the last one the
                // download gives up.
                log(entry.packName + " download connection return responseCode: " + responseCode
                        + " tryTimes: " + entry.trytimes);
                if (entry.trytimes < maxTries - 1) {
                    finished = false;
                    entry.trytimes++;
                } else {
                    onAllTriesFailed();
                }
            }

            // Turns the attempt's outcome into a callback, and a pause flag with all bytes already
            // in is not treated as a pause. An attempt that leaves none of these states keeps
            // finished false, so run loops again.
            if (entry.isPaused && entry.currentLength != entry.totalLength) {
                entry.status = DownloadStatus.paused;
                controller.onPaused();
                finished = true;
            } else if (entry.isCannceled) {
                entry.status = DownloadStatus.cancelled;
                controller.onCancelled();
                finished = true;
            } else if (entry.status == DownloadStatus.completed) {
                log(entry.packName + "downloading finish  tryTimes: " + entry.trytimes);
                controller.onCompleted();
                finished = true;
            }

        } catch (IOException ex) {
            // trytimes is captured first because resetAndDeleteFile also increments it; assigning
            // tries + 1 afterwards keeps the net step to one per failed attempt.
            int tries = entry.trytimes;
            ex.printStackTrace();
            if (ex != null) {
                log(entry.packName + " downloading IO Exception: " + ex.toString());
                // Matches the "space" exception thrown above and a missing file; the listener is
                // told, and the partial file is deleted with the counters reset.
                if (ex.toString().contains("space") || ex.toString().contains("No such file")) {
                    if (listener != null) {
                        listener.onNoMemory(entry);
                    }
                    resetAndDeleteFile(entry, destFile);
                }
            }

            if (tries < maxTries - 1) {
                finished = false;
                entry.trytimes = tries + 1;
            } else {
                onAllTriesFailed();
            }
        } catch (NullPointerException ex) {
            if (ex != null) {
                log(entry.packName + " download Exception: " + ex.toString());
            }
            entry.progress = 0;
            entry.currentLength = 0;
            entry.totalLength = 0;
            entry.status = DownloadStatus.waiting;
            entry.trytimes = 0;
            finished = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex != null) {
                log(entry.packName + " download Exception: " + ex.toString());
            }
            // Any other failure deletes the partial file and retries from byte 0 with the next
            // URL, or gives up on the last try.
            if (entry.trytimes < maxTries - 1) {
                finished = false;
                resetAndDeleteFile(entry, destFile);
            } else {
                onAllTriesFailed();
            }
        } finally {
            // Close failures are ignored so the status handling below still runs.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (raf != null) {
                    raf.close();
                }
                if (fileChannel != null) {
                    fileChannel.close();
                }
            } catch (Exception e) {

            }

            if (entry != null) {
                // Terminal states reset trytimes, so a later start begins again with the primary
                // url.
                if (entry.status == DownloadStatus.paused
                        || entry.status == DownloadStatus.cancelled
                        || entry.status == DownloadStatus.completed
                        || entry.status == DownloadStatus.error) {
                    entry.trytimes = 0;
                }
            }
            cleanUp(destFile);
        }
    }

    InputStream inputStream;

    /**
     * 全部失败，直接关闭
     */
    private void onAllTriesFailed() {
        // Giving up is reported as a pause: the entry becomes paused, onPaused fires and the loop
        // ends, so resume can start a new task.
        entry.isPaused = true;
        entry.status = DownloadStatus.paused;
        this.controller.onPaused();
        this.finished = true;
        Log.e("xcccc", "全部失败暂停");
    }

    /**
     * 重试重置
     */
    private void resetForRetry(DownloadEntry3 entry) {
        // Unlike resetAndDeleteFile, this leaves trytimes and the file alone.
        entry.progress = 0;
        entry.currentLength = 0;
        entry.totalLength = 0;
        entry.status = DownloadStatus.downloading;
    }

    /**
     * 重置并删除脏数据
     */
    private void resetAndDeleteFile(DownloadEntry3 entry, File destFile) {
        entry.progress = 0;
        entry.currentLength = 0;
        entry.totalLength = 0;
        entry.status = DownloadStatus.downloading;
        // Counts as a used try, so the next attempt moves to the next URL choice.
        entry.trytimes++;

        if (destFile.exists()) {
            entry.filePath = "";
            destFile.delete();
        }
    }

    /**
     * 清除多余文件
     */
    private void cleanUp(File destFile) {
        // A cancelled download loses both its data and counters, and an error status deletes the
        // file but keeps the counters. Any other status records an existing file's absolute path
        // in entry.filePath.
        if (entry.status == DownloadStatus.cancelled) {
            entry.progress = 0;
            entry.currentLength = 0;
            entry.totalLength = 0;
            if (destFile.exists()) {
                entry.filePath = "";
                destFile.delete();
            }
        } else if (entry.status == DownloadStatus.error) {
            if (destFile.exists()) {
                destFile.delete();
            }
        } else {
            if (destFile.exists()) {
                entry.filePath = destFile.getAbsolutePath();
            }
        }
    }

    /**
     * Implemented by DownloadController, which turns each call into a handler message.
     */
    interface DownloadCallback {
        void onProgress(int progress);

        void onCompleted();

        void onPaused();

        void onCancelled();
    }

    /**
     * 给下载文件增加权限
     */
    private void chmodFile(String filePath) {
        try {
            //权限设置
            String[] command = {"chmod", "644", filePath};
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
        } catch (IOException e) {
        }
    }

    private void log(String log) {
    }
}
