/*
 * Process-wide download coordinator, created once from the application context. It owns one
 * DownloadController per entry id, a shared cached thread pool for their work, and the folder
 * files are saved in. add registers the entry with DownloadRegistry, where addListener's observers
 * are also kept, and starts its controller; pause, resume and stopTask find the controller by id.
 * Controllers are given a Handler on the main looper, and each message it handles passes its entry
 * to DownloadRegistry.addEntry on the main thread. The folder is chosen once: external storage if
 * it is writable, otherwise the app cache.
 */
package com.dalsaria.blankdoor.downloader;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalsaria.blankdoor.downloader.core.DownloadController;
import com.dalsaria.blankdoor.downloader.entry.DownloadEntry3;
import com.dalsaria.blankdoor.downloader.entry.DownloadStatus;
import com.dalsaria.blankdoor.downloader.observer.DownloadRegistry;
import com.dalsaria.blankdoor.downloader.observer.EntryObserver;
import com.dalsaria.blankdoor.downloader.util.NetworkMonitor;
import com.dalsaria.blankdoor.downloader.utilities.FileUtil;
import com.dalsaria.blankdoor.util.Config;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadConfig {
    private static DownloadConfig instance;

    private final Context context;
    private final String filePathDir;
    /**
     * Keyed by entry id. A later add with the same id replaces the mapping, so pause, resume and
     * stopTask then reach only the newest controller.
     */
    private final HashMap<String, DownloadController> controllers = new HashMap<>();
    /**
     * A cached pool creates threads as needed and reuses idle ones, with no upper bound on how
     * many downloads run at once.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    // 1 cancelled, 2 progress, 3 paused or failed, 4 completed
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            DownloadEntry3 entry = (DownloadEntry3) msg.obj;
            // a progress message still queued after the end must not announce the end again
            if (msg.what != 2 || entry.status == DownloadStatus.downloading) {
                // Kinds 1, 3 and 4 always pass. For kind 2 the current status decides, so a
                // progress message that arrives after its entry became completed is dropped.
                DownloadRegistry.getInstance(context).addEntry(entry);
            }
        }
    };

    /**
     * Creates the single instance lazily. Only the first caller's context is used; the context
     * passed on later calls is ignored.
     */
    public static synchronized DownloadConfig getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadConfig(context);
        }
        return instance;
    }

    private DownloadConfig(Context context) {
        // Keeping the application context means the singleton holds no Activity passed in by a
        // caller such as UpdateChecker.
        this.context = context.getApplicationContext();
        String external = Environment.getExternalStorageDirectory().getPath() + "/" + Config.FOLDER;
        // FileUtil.checkFsWritable decides between external storage and the cache dir, and the
        // choice stays fixed for the life of the instance.
        if (FileUtil.checkFsWritable(external)) {
            filePathDir = external;
        } else {
            filePathDir = new File(this.context.getCacheDir(), Config.FOLDER).getPath();
        }
        // NetworkMonitor is initialised with the same application context, so from here on its
        // check can query the system.
        NetworkMonitor.getInstance().init(this.context);
    }

    /**
     * Returns the file for a url inside filePathDir, named by FileUtil.getMd5FileName, so a given
     * url always maps to the same file. It creates the folder if it is missing and an empty file
     * if none exists; an error while creating the file is swallowed and the File is returned
     * anyway.
     */
    public File getFile(String url) {
        File dir = new File(filePathDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, FileUtil.getMd5FileName(url));
        try {
            file.createNewFile();
        } catch (IOException e) {
        }
        return file;
    }

    public String getFilePathDir() {
        return filePathDir;
    }

    public Context getContext() {
        return context;
    }

    public void addListener(EntryObserver observer) {
        DownloadRegistry.getInstance(context).addObserver(observer);
    }

    public void removeListener(EntryObserver observer) {
        DownloadRegistry.getInstance(context).deleteObserver(observer);
    }

    /**
     * The controller is stored before the registry sees the entry and before startDownload, so
     * pause or stopTask by id can already find it when observers learn of the entry.
     */
    public void add(DownloadEntry3 entry) {
        DownloadController controller = new DownloadController(entry, handler, executor, this);
        controllers.put(entry.id, controller);
        DownloadRegistry.getInstance(context).addEntry(entry);
        controller.startDownload();
    }

    public void pause(String id) {
        DownloadController controller = controllers.get(id);
        if (controller != null) {
            controller.pause();
        }
    }

    public void resume(String id) {
        DownloadController controller = controllers.get(id);
        if (controller != null) {
            controller.resume();
        }
    }

    /**
     * Cancels the controller if one exists and removes it from the map, then removes the entry
     * from the registry. With deleteFile it also deletes the md5-named file for url, which is the
     * only use of url.
     */
    public void stopTask(boolean deleteFile, String url, String id) {
        DownloadController controller = controllers.remove(id);
        if (controller != null) {
            controller.cancel();
        }
        DownloadRegistry.getInstance(context).removeEntryById(id);
        if (deleteFile) {
            new File(filePathDir, FileUtil.getMd5FileName(url)).delete();
        }
    }
}
