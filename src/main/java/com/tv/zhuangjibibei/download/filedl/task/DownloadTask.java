/*
 * Downloads one APK over HTTP into a temp file by splitting it into equal byte ranges, each
 * fetched by its own DownloadThread. It saves per-range progress so that a later task for the same
 * URL resumes. The constructor probes mirror hosts, sends a GET to learn the content length and
 * loads saved range progress from the database. start then sizes the file, launches threads for
 * unfinished ranges and polls each second until all finish, restarting any thread whose progress
 * went negative. Threads report back through addDownloaded, saveChunkProgress and a ChunkListener
 * that sums bytes under lock. pause, resume and cancel act on the same thread array and flags that
 * start polls.
 */
package com.tv.zhuangjibibei.download.filedl.task;

import android.content.Context;

import com.tv.zhuangjibibei.util.PackageUtils;
import com.tv.zhuangjibibei.download.filedl.database.DownloadApkDao;
import com.tv.zhuangjibibei.download.filedl.database.DownloadApkEntityDao;
import com.tv.zhuangjibibei.screen.HomeLayout;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载任务类
 *
 */
public class DownloadTask {
    private DownloadApkDao database;
    private Context context;
    /**
     * downloaded counts bytes added through addDownloaded plus, on resume, the saved totals;
     * received is the running total reported to the listener and is guarded by lock.
     */
    private int downloaded = 0, received = 0, fileSize = 0;
    private DownloadThread[] threads;// 下载线程
    private File tempFile;
    /**
     * Keyed by 1-based range index (1..threadCount) and valued by bytes already written in that
     * range; the whole map is what the database writes store.
     */
    private Map<Integer, Integer> chunkProgress;
    /**
     * Bytes per range, rounded up so that threadCount ranges cover the whole file; the last range
     * may be shorter.
     */
    private int chunkSize;
    private URL fileUrl;
    private String url;
    private int appId;
    private String fileName;
    private String packName;
    private boolean cancelled = false;
    private boolean paused = false;
    /**
     * Guards received and the completion check in every per-range progress callback.
     */
    private final Object lock = new Object();
    private HashMap<String, String> params;

    public DownloadTask(Context context, String savePath, int threadCount, HashMap<String, String> params) {
        try {
            chunkProgress = new ConcurrentHashMap<Integer, Integer>();
            this.context = context;
            this.params = params;
            url = params.get("downloadurl");
            // params must hold downloadurl and a decimal appId; a missing or non-numeric appId
            // makes parseInt throw, and the outer catch rethrows that as a RuntimeException.
            appId = Integer.parseInt(params.get("appId"));
            packName = params.get("packName");
            // The temp name is whatever name PackageUtils derives from the URL, with .apk replaced
            // by .temp.
            fileName = PackageUtils.getApkFileName(url).replace(".apk", ".temp");
            database = new DownloadApkDao(context);
            // A mirror that answers 200 is preferred; otherwise the URL is used as given.
            fileUrl = findMirrorUrl(url);
            if (fileUrl == null) {
                fileUrl = new URL(url);
            }
            try {

                File dir = new File(savePath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            } catch (Exception e) {
                // If creating the directory throws, the constructor returns early and leaves
                // threads, tempFile and fileSize unset.
                return;
            }

            threads = new DownloadThread[threadCount];
            HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setRequestMethod("GET");
            // The Host header is forced to the original host name, so a request sent to a mirror
            // address still names that host.
            conn.addRequestProperty("Host", "app.market.example");
            conn.setRequestProperty("Accept-Language", "zh-CN");
            conn.setRequestProperty("Referer", url);
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                this.fileSize = conn.getContentLength();// 根据响应获取文件大小
                conn.disconnect();
                // getContentLength gives -1 when the length is unknown; that value or 0 aborts
                // construction.
                if (fileSize <= 0)
                    throw new RuntimeException("Unkown file size ");
                tempFile = new File(savePath, fileName);

                // Saved progress is looked up by the original URL, not the mirror, so the same
                // download resumes whichever host serves it.
                Map<Integer, Integer> tempMap = database.queryThreadProgress("downloadUrl", url);
                if (tempMap.size() > 0) {
                    Set<Integer> set = tempMap.keySet();
                    for (Integer key : set) {
                        chunkProgress.put(key, tempMap.get(key));
                    }
                }
                // Saved totals count toward downloaded only when there is exactly one entry per
                // thread; any other count is discarded later in start.
                if (chunkProgress.size() == threads.length) {
                    for (int i = 0; i < threads.length; i++) {
                        downloaded += chunkProgress.get(i + 1);
                    }
                }
                // Example: 10 bytes over 3 threads gives chunkSize 4, so the ranges start at 0, 4
                // and 8, and the last holds 2 bytes.
                chunkSize = fileSize % threads.length == 0 ? fileSize
                        / threads.length : fileSize / threads.length + 1;
                // Writes the progress map, which may still be empty, together with size and ids,
                // so the record exists before any thread reports.
                database.updateProgress(chunkProgress, url, fileSize, appId,
                        packName);
            } else {
                throw new RuntimeException("server no response");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Called from every DownloadThread; synchronized on the task so that concurrent additions are
     * not lost.
     */
    protected synchronized void addDownloaded(int number) {
        downloaded += number;
    }

    /**
     * Each call rewrites the whole progress map for this appId, so the stored row holds every
     * range, not just this one.
     */
    protected synchronized void saveChunkProgress(int chunkIndex, int size) {
        chunkProgress.put(chunkIndex, size);
        database.updateProgressByField("appId", appId, chunkProgress);
    }

    /**
     * Tries each non-empty host from HomeLayout.sServerHosts in order, putting it in place of the
     * original host name in the URL. The first host that answers 200 wins; otherwise the result is
     * null.
     */
    private URL findMirrorUrl(String url) {
        URL url2 = null;
        try {
            String[] hosts = HomeLayout.sServerHosts;
            if (hosts != null) {
                for (int i = 0; i < hosts.length; i++) {
                    if (hosts[i] != null && hosts[i].length() > 0) {
                        url2 = checkUrl(url.replace("app.market.example", hosts[i]));
                        if (url2 != null) {
                            return url2;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return url2;
    }

    /**
     * Returns the URL only when a plain request answers HTTP 200; any error or other status gives
     * null. It is synchronized on the task, so probes run one at a time.
     */
    private synchronized URL checkUrl(String url) {
        URL url2 = null;
        if (url != null && url.length() > 0) {
            try {
                url2 = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
                conn.addRequestProperty("Host", "app.market.example");
                int code = conn.getResponseCode();
                conn.disconnect();
                if (code == HttpURLConnection.HTTP_OK) {
                    return url2;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            url2 = null;
        }
        return url2;
    }

    public int start(final ChunkListener listener) {
        try {
            // Pre-sizing the file lets each thread seek to its own start offset and write
            // independently.
            RandomAccessFile randOut = new RandomAccessFile(this.tempFile,
                    "rw");
            if (fileSize > 0)
                randOut.setLength(fileSize);
            randOut.close();
            if (listener != null) {
                listener.onStart(fileSize);
            }

            if (fileUrl == null) {
                fileUrl = findMirrorUrl(url);
                if (fileUrl == null) {
                    fileUrl = new URL(url);
                }
            }

            // If saved progress lacks exactly one entry per thread, every range restarts from
            // zero.
            if (chunkProgress.size() != threads.length) {
                chunkProgress.clear();
                for (int i = 0; i < threads.length; i++) {
                    chunkProgress.put(i + 1, 0);
                }
            }
            for (int i = 0; i < threads.length; i++) {// 开启线程进行下载
                // The saved bytes for range i+1 seed received, so listener progress continues from
                // the resumed total.
                int downLoadedSize = chunkProgress.get(i + 1);
                synchronized (lock) {
                    received += downLoadedSize;
                }
                // A range needs a thread while its saved bytes are below its length,
                // min(chunkSize, fileSize - chunkSize*i). With 10 bytes and 3 threads, the third
                // range is 10 - 8 = 2 bytes.
                if (downLoadedSize < Math.min(chunkSize, fileSize - chunkSize * i) && downloaded < fileSize) {// 该线程未完成下载时,继续下载
                    threads[i] = new DownloadThread(this, fileUrl, tempFile,
                            chunkSize, downLoadedSize, i + 1, new ChunkListener() {

                        @Override
                        public void onStart(int filesize) {
                        }

                        @Override
                        public void onProgress(int len) {
                            synchronized (lock) {
                                received += len;
                                listener.onProgress(received);
                                // Fires onFinish and marks the row done only on the callback that
                                // crosses fileSize: received - len is below it, and received is at
                                // or above it.
                                if (received >= fileSize && received - len < fileSize) {
                                    listener.onFinish(tempFile);
                                    if (!cancelled) {
                                        // 状态 2: 下载完成
                                        database.updateState(appId, DownloadApkEntityDao.STATE_DONE);
                                    } else {
                                        // A cancelled task that still crosses the total deletes
                                        // its row instead of marking it done.
                                        database.deleteByField("appId", appId);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFinish(File f) {

                        }

                        @Override
                        public void onFailure() {
                            listener.onFailure();
                        }
                    });
                    threads[i].start();
                } else {
                    // A completed range gets a null slot, which the polling loop treats as
                    // finished.
                    threads[i] = null;
                }
            }
            if (listener != null) {
                // Reports the resumed total at once, which covers the case where the saved ranges
                // already add up to the file size.
                listener.onProgress(received);
                if (received >= fileSize) {
                    listener.onFinish(tempFile);
                }
            }
            // Persists the map, which now holds an entry for every range, before polling starts.
            database.updateProgress(chunkProgress, url, fileSize, appId,
                    packName);
            boolean notFinished = true;// 下载未完成

            // Polls once a second; while paused it only sleeps and skips the checks, and cancel
            // ends the loop.
            while (notFinished && !this.cancelled) {// 循环判断所有线程是否完成下载
                if (paused) {
                    Thread.sleep(1 * 1000);
                    continue;
                }

                Thread.sleep(1 * 1000);
                notFinished = false;// 假定全部线程下载完成
                for (int i = 0; i < threads.length; i++) {
                    if ((threads[i] != null && !threads[i].isFinished())) {// 如果发现线程未完成下载
                        notFinished = true;// 设置标志为下载没有完成
                    }
                    // A thread sets its progress to -1 after a failure; it is replaced by a new
                    // thread that resumes its range from the last saved byte count in
                    // chunkProgress.
                    if (threads[i] != null && threads[i].getDownloaded() < 0) {// 重新创建并启动该分段线程
                        threads[i] = new DownloadThread(this, fileUrl,
                                tempFile, chunkSize, chunkProgress
                                .get(i + 1), i + 1, new ChunkListener() {

                            @Override
                            public void onStart(int filesize) {
                            }

                            @Override
                            public void onProgress(int len) {
                                synchronized (lock) {
                                    received += len;
                                    listener.onProgress(received);
                                    if (received >= fileSize && received - len < fileSize) {
                                        listener.onFinish(tempFile);
                                        if (!cancelled) {
                                            // 状态 2: 下载完成
                                            database.updateState(appId, DownloadApkEntityDao.STATE_DONE);
                                        } else {
                                            database.deleteByField("appId",
                                                    appId);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFinish(File f) {

                            }

                            @Override
                            public void onFailure() {
                                listener.onFailure();
                            }
                        });
                        threads[i].start();
                    }
                }
                if (!notFinished) {
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure in setup or polling, including an interrupted sleep, is reported through
            // onFailure.
            if (listener != null) {
                listener.onFailure();
            }
        }

        return downloaded;
    }

    /**
     * Stops unfinished threads, deletes the temp file and removes the database row; the polling
     * loop in start exits on its next check.
     */
    public void cancel() {
        this.cancelled = true;
        for (int i = 0; i < threads.length; i++) {
            if ((threads[i] != null && !threads[i].isFinished())) {
                threads[i].cancel();
                threads[i] = null;
            }
        }
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
        database.deleteByField("appId", appId);
    }

    public void pause() {
        // A task whose byte count already equals fileSize is marked done instead of paused.
        if (downloaded == fileSize) {
            // 状态 2: 下载完成
            database.updateState(appId, DownloadApkEntityDao.STATE_DONE);
            return;
        }

        // With the flag set, start's polling loop idles, so failed threads are not restarted while
        // paused.
        this.paused = true;
        for (int i = 0; i < threads.length; i++) {
            if ((threads[i] != null && !threads[i].isFinished())) {
                // Each thread blocks after its next read until resumeDownload or cancel wakes it.
                threads[i].pause();
            }
        }
        // 状态 3: 下载暂停
        database.updateState(appId, DownloadApkEntityDao.STATE_PAUSE);
    }

    /**
     * Clears paused, wakes each waiting thread and writes oldState back as the row's state.
     */
    public void resume(int oldState) {
        if (downloaded == fileSize) {
            // 状态 2: 下载完成
            database.updateState(appId, DownloadApkEntityDao.STATE_DONE);
            return;
        }

        this.paused = false;
        for (int i = 0; i < threads.length; i++) {
            if ((threads[i] != null && !threads[i].isFinished())) {
                threads[i].resumeDownload();
            }
        }
        database.updateState(appId, oldState);
    }

    public HashMap<String, String> getParams() {
        return params;
    }
}
