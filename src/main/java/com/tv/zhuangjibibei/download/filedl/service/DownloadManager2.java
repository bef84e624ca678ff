/*
 * Schedules APK downloads with at most maxConcurrent active at once. Each download is described by
 * a params map holding downloadurl, appId and packName. Requests go from addDownload to
 * startOrQueue, which either starts a worker thread or queues the entry, and writes thread rows in
 * the matching state through the DAO. When a slot frees up through finish, pause, cancel or a task
 * ending, startNextWaiting promotes the oldest waiting entry. The two lists and taskMap are shared
 * between the worker threads and the broadcast callbacks, so they are changed under this object's
 * monitor. On startup the constructor rebuilds both lists from the saved downloading and waiting
 * rows.
 */
package com.tv.zhuangjibibei.download.filedl.service;

import android.content.Context;
import android.util.Log;

import com.tv.zhuangjibibei.MainActivity;
import com.tv.zhuangjibibei.b.AppConfig;
import com.tv.zhuangjibibei.util.ApkInstaller;
import com.tv.zhuangjibibei.util.DebugLog;
import com.tv.zhuangjibibei.download.JSONDownloader;
import com.tv.zhuangjibibei.download.Complete;
import com.tv.zhuangjibibei.download.filedl.receiver.AppInstallListener;
import com.tv.zhuangjibibei.download.filedl.receiver.AppInstallReceiver;
import com.tv.zhuangjibibei.download.filedl.receiver.DownloadActionListener;
import com.tv.zhuangjibibei.download.filedl.receiver.DownloadActionReceiver;
import com.tv.zhuangjibibei.download.filedl.database.DownloadApkDao;
import com.tv.zhuangjibibei.download.filedl.database.DownloadApkEntity;
import com.tv.zhuangjibibei.download.filedl.database.DownloadApkEntityDao;
import com.tv.zhuangjibibei.download.filedl.task.ChunkListener;
import com.tv.zhuangjibibei.download.filedl.task.DownloadTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadManager2 implements AppInstallListener, DownloadActionListener {
    private final String tag = "DownloadService";

    /**
     * Number of worker threads per download; the same value is used for the number of DB rows
     * written per app.
     */
    private int threadCount = 2;
    private int maxConcurrent = 2;

    private Context context;
    /**
     * Params maps of active downloads. HashMap equality compares contents, so contains and remove
     * match any map with the same three entries.
     */
    private ArrayList<HashMap<String, String>> downloadingList = null;
    private ArrayList<HashMap<String, String>> waitingList = null;
    /**
     * Tasks keyed by download URL. They are held weakly, so a lookup can return a reference whose
     * task was already collected, and each use checks get() for null.
     */
    private HashMap<String, WeakReference<DownloadTask>> taskMap = null;

    private DownloadApkDao dao = null;


    private DownloadManager2(Context context) {

        try {
            this.context = context;
            downloadingList = new ArrayList<>(maxConcurrent);
            waitingList = new ArrayList<>();
            taskMap = new HashMap<>();

            dao = new DownloadApkDao(context);

            // 从数据库中读取下载列表
            List<DownloadApkEntity> downloadingEntities = dao.queryByField("state", DownloadApkEntityDao.STATE_DOWNLOADING);

            if (downloadingEntities != null && !downloadingEntities.isEmpty()) {
                // Rows with the same appId are skipped only while they come one after another.
                // With two thread rows per app, an app's rows give a single entry as long as the
                // query returns them next to each other.
                int lastAppId = -1;
                for (DownloadApkEntity entity : downloadingEntities) {

                    if (lastAppId != entity.getAppId()) {
                        // 去除重复下载项
                        lastAppId = entity.getAppId();

                        HashMap<String, String> params = new HashMap<>();
                        params.put("downloadurl", entity.getDownloadUrl());
                        params.put("appId", String.valueOf(entity.getAppId()));
                        params.put("packName", entity.getPackName());
                        downloadingList.add(params);

                        // 启动下载线程
                        startDownloadThread(params);
                    }
                }
            }

            // 从数据库中读取等待列表
            List<DownloadApkEntity> waitingEntities = dao.queryByField("state", DownloadApkEntityDao.STATE_WAITING);

            if (waitingEntities != null && !waitingEntities.isEmpty()) {
                int lastAppId = -1;
                for (DownloadApkEntity entity : waitingEntities) {
                    if (lastAppId != entity.getAppId()) {
                        lastAppId = entity.getAppId();

                        HashMap<String, String> params = new HashMap<>();
                        params.put("downloadurl", entity.getDownloadUrl());
                        params.put("appId", String.valueOf(entity.getAppId()));
                        params.put("packName", entity.getPackName());

                        // Saved waiting downloads are started until the active slots are full, and
                        // the rest stay queued. Their DB rows keep the waiting state.
                        if (downloadingList.isEmpty() || downloadingList.size() < maxConcurrent) {
                            downloadingList.add(params);
                            startDownloadThread(params);
                        } else {
                            waitingList.add(params);
                        }
                    }
                }
            }

            // Pause, resume and cancel broadcasts are delivered to the listener methods of this
            // class.
            DownloadActionReceiver.register(context, this);
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.log("e:" + e.toString());
        }
    }

    /**
     * 新增下载任务
     *
     * @param apkname
     * @param appId
     * @param downloadurl
     * @param isSilentInstall 是否为静默安装
     */
    public void addDownload(String apkname, int appId, String downloadurl, boolean isSilentInstall) {

        if (apkname != null) {
            try {
                List<DownloadApkEntity> entities = dao.queryByField("packName", apkname);
                // A packName that already has rows is treated as known, so asking again for the
                // same app is ignored.
                if (entities == null || entities.isEmpty()) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("downloadurl", downloadurl);
                    params.put("appId", String.valueOf(appId));
                    params.put("packName", apkname);
                    startOrQueue(params, isSilentInstall);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void startOrQueue(HashMap<String, String> params, boolean isSilentInstall) {
        Log.i("dhb", params.toString());
        Log.i("dhb", "mCurrentDownloadingLists=" + downloadingList);
        Log.i("dhb", "mWaitingDownloadLists=" + waitingList);
        // The outer check already excludes duplicates; the inner checks repeat it under the same
        // lock.
        if (params != null && !downloadingList.contains(params) && !waitingList.contains(params)) {
            String downloadurl = params.get("downloadurl");
            int appId = Integer.parseInt(params.get("appId"));
            String packName = params.get("packName");
            if (downloadingList.size() < maxConcurrent) {
                if (!downloadingList.contains(params)) {
                    downloadingList.add(params);

                    // Rows are written before the thread starts, so a restart finds this download
                    // in the downloading state.
                    dao.insertDownloadThreads(downloadurl, appId, packName, threadCount, isSilentInstall);

                    startDownloadThread(params);
                }
            } else {
                if (!downloadingList.contains(params) && !waitingList.contains(params)) {
                    waitingList.add(params);

                    // A queued download is saved with the waiting state and is picked up again by
                    // the constructor after a restart.
                    dao.insertWaitingThreads(downloadurl, appId, packName, threadCount, isSilentInstall);
                }
            }
        }
    }

    /**
     * 清空下载及等待列表，并注销广播接收器
     */
    public synchronized void reset() {
        downloadingList.clear();
        waitingList.clear();
        taskMap.clear();
        AppInstallReceiver.unregister(context);
        DownloadActionReceiver.unregister(context);
    }

    /**
     * 启动下载线程
     *
     * @param params
     */
    private void startDownloadThread(final HashMap<String, String> params) {
        // The task is created and run off the caller's thread because DownloadTask is built and
        // started inside this Runnable.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DownloadTask task = new DownloadTask(context, AppConfig.cacheDir, threadCount, params);
                    // taskMap is written under the manager's monitor, the same lock that pause,
                    // resume and cancel use when they read it.
                    synchronized (DownloadManager2.this) {
                        taskMap.put(params.get("downloadurl"), new WeakReference<>(task));
                    }

                    bindListener(task, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 任务结束却未完成下载时，让出下载位置
                synchronized (DownloadManager2.this) {
                    // The slot is freed once bindListener returns or throws. onFinish also removes
                    // the same params under the same lock, and only the caller whose remove
                    // succeeds calls startNextWaiting, so one finish never promotes two waiting
                    // entries.
                    if (downloadingList.remove(params)) {
                        startNextWaiting();
                    }
                }
            }
        }).start();
    }

    /**
     * 从等待列表中取出下一个任务开始下载
     */
    protected synchronized void startNextWaiting() {

        // The queue is FIFO: the entry at index 0 is the one promoted, and only when a slot is
        // free.
        if (waitingList != null && !waitingList.isEmpty() && downloadingList.size() < maxConcurrent) {
            HashMap<String, String> params = waitingList.get(0);

            downloadingList.add(params);
            // Switches every thread row of the app to downloading, so a restart treats it as
            // active.
            dao.updateState(Integer.parseInt(params.get("appId")), DownloadApkEntityDao.STATE_DOWNLOADING);
            // 在等待列表移除当前任务
            waitingList.remove(0);

            String downloadurl = params.get("downloadurl");
            if (taskMap != null && !taskMap.isEmpty() && taskMap.containsKey(downloadurl)) {
                // A task that is still reachable, such as a paused one, is resumed instead of
                // being built again; otherwise a new thread is started.
                DownloadTask task = taskMap.get(downloadurl).get();
                if (task != null) {
                    task.resume(DownloadApkEntityDao.STATE_DOWNLOADING);
                    return;
                }
            }

            startDownloadThread(params);
        }
    }

    private void bindListener(DownloadTask task, final HashMap<String, String> params) {
        task.start(new ChunkListener() {
            @Override
            public void onFinish(File file) {
                boolean removed;
                synchronized (DownloadManager2.this) {
                    // The removal result decides whether this finish frees a slot; the thread in
                    // startDownloadThread checks the same list.
                    removed = downloadingList.remove(params);
                }

                // 只有成功从下载列表中移除时才开始下一个任务
                if (removed) {
                    startNextWaiting();
                    JSONDownloader.post("http://down.tvstore.example/apinew/downnum.php", "type=4&appid=" + params.get("appId"), new Complete() {
                        @Override
                        public void complete(Object result) {
                        }
                    });
                    // The finished file is renamed by replacing ".temp" in its path with ".apk".
                    File targetFile = new File(file.getAbsolutePath().replace(".temp", ".apk"));
                    file.renameTo(targetFile);
                    try {
                        // chmod 644 makes the APK world-readable before it goes to the installer,
                        // and the short sleep follows the permission change.
                        String[] cmd = {"chmod", "644", targetFile.getPath()};
                        Process process = Runtime.getRuntime().exec(cmd);
                        process.waitFor();
                        Thread.sleep(400);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String packName = params.get("packName");
                    ApkInstaller.installApk(MainActivity.getInstance(), targetFile, packName);
                    // The screen can be missing, so the UI updates in these callbacks swallow any
                    // exception.
                    try {
                        MainActivity.getInstance().getScreen().onEnd(packName);
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void onProgress(int progress) {
                try {
                    String packName = params.get("packName");
                    MainActivity.getInstance().getScreen().showProgress(packName, progress);
                } catch (Exception e) {

                }
            }

            @Override
            public void onStart(int fileSize) {
                try {
                    String packName = params.get("packName");
                    MainActivity.getInstance().getScreen().showStart(packName, fileSize);
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Runs only from the synchronized onCancel, so the lists and taskMap are changed under the
     * manager's monitor.
     */
    private void cancelDownload(String downloadurl, String packName, boolean isNeedDelete) {
        Log.d(tag, "onCancle ==>" + downloadurl);
        if (taskMap != null && taskMap.containsKey(downloadurl)) {
            // A live task is cancelled, and its params are taken out of the waiting list in case
            // it had been queued again.
            DownloadTask task = taskMap.get(downloadurl).get();
            if (task != null) {
                task.cancel();
                waitingList.remove(task.getParams());
            }

            HashMap<String, String> params = null;

            // The active entry is found by packName rather than by equal params, then removed to
            // free its slot.
            for (int i = 0; i < downloadingList.size(); i++) {
                if (packName.equals(downloadingList.get(i).get("packName"))) {
                    params = downloadingList.get(i);
                    break;
                }
            }
            if (params != null) {
                downloadingList.remove(params);
            }
            taskMap.remove(downloadurl);
            taskMap.remove(downloadurl);
            startNextWaiting();
        } else {
            // With no known task, only the first waiting entry with this URL is dropped, and no
            // slot changes.
            if (waitingList != null) {
                int index = -1;
                for (int i = 0; i < waitingList.size(); i++) {
                    if (downloadurl.equals(waitingList.get(i).get("downloadurl"))) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0)
                    waitingList.remove(index);
            }
        }
        // On cancel, every row of the package is deleted, so addDownload will accept the same
        // packName again.
        if (isNeedDelete) {
            dao.deleteByField("packName", packName);
        }
    }

    @Override
    public synchronized void onCancel(String downloadurl, String packName) {
        cancelDownload(downloadurl, packName, true);
    }


    @Override
    public synchronized void onPause(String downloadurl) {
        // 如果当前下载列表中包含正在下载的apk，则直接读取进行暂停操作
        if (taskMap != null && taskMap.containsKey(downloadurl)) {
            DownloadTask task = taskMap.get(downloadurl).get();
            if (task != null) {
                // Pausing frees the active slot for the next waiting entry. The task stays in
                // taskMap, so a later resume can reuse it while it is still reachable.
                task.pause();
                downloadingList.remove(task.getParams());
                startNextWaiting();
            }
        }
    }

    /**
     * 重新开始下载
     *
     * @param downloadurl 下载链接
     * @param flag        当前下载状态的标识符 0表示下载状态 1表示等待状态
     */
    @Override
    public synchronized void onResume(String downloadurl, int flag) {
        if (taskMap != null && taskMap.containsKey(downloadurl)) {
            DownloadTask task = taskMap.get(downloadurl).get();
            if (task != null) {
                // DOWNLOADING resumes the reachable task at once and adds it back to the active
                // list even when every slot is taken. WAITING only queues it and updates the DB
                // state.
                if (flag == DownloadApkEntityDao.STATE_DOWNLOADING) {
                    task.resume(flag);
                    if (!downloadingList.contains(task.getParams()))
                        downloadingList.add(task.getParams());
                } else if (flag == DownloadApkEntityDao.STATE_WAITING) {
                    waitingList.add(task.getParams());
                    dao.updateState(Integer.parseInt(task.getParams().get("appId")), flag);
                }
                return;
            }
        }
        // With no live task, params are rebuilt from the first DB row with this URL. Nothing
        // happens if no rows exist.
        List<DownloadApkEntity> entities = dao.queryByField("downloadUrl", downloadurl);
        HashMap<String, String> params = new HashMap<>();
        if (entities != null && !entities.isEmpty()) {
            DownloadApkEntity entity = entities.get(0);
            params.put("downloadurl", entity.getDownloadUrl());
            params.put("appId", String.valueOf(entity.getAppId()));
            params.put("packName", entity.getPackName());
            if (flag == DownloadApkEntityDao.STATE_DOWNLOADING) {
                downloadingList.add(params);
                dao.updateState(entity.getAppId(), flag);
                startDownloadThread(params);
            } else if (flag == DownloadApkEntityDao.STATE_WAITING) {
                waitingList.add(params);
                dao.updateState(entity.getAppId(), flag);
            }
        }
    }


    public static DownloadManager2 getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        /**
         * Built lazily on the first getInstance call, using MainActivity's current instance as the
         * context.
         */
        private static final DownloadManager2 instance = new DownloadManager2(MainActivity.getInstance());
    }

    public void register() {
        // Registers this object for app-install broadcasts; reset() removes both receivers.
        AppInstallReceiver.register(context, this);
    }
}
