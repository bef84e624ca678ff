/*
 * Exercises the download tables through DownloadApkDao and the older DownloadApkEntityDao. It
 * checks that one row is created per thread in downloading or waiting state, and that per-thread
 * progress is written and read back as a map from thread number to bytes. File length and state
 * change for every row of an app, and rows are deleted by field or all at once.
 */
package com.tv.zhuangjibibei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tv.zhuangjibibei.download.filedl.database.DownloadApkDao;
import com.tv.zhuangjibibei.download.filedl.database.DownloadApkEntity;
import com.tv.zhuangjibibei.download.filedl.database.DownloadApkEntityDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One download row per thread; states and per-thread progress as the download task reads them back. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DaoRulesTest {
    private static final String URL = "http://app.market.example/apk/movies.apk";

    @Test
    public void rowsKeepStatesAndThreadProgress() {
        DownloadApkDao dao = new DownloadApkDao(RuntimeEnvironment.getApplication());
        // Two threads give two downloading rows for app 101; the next call gives two waiting rows
        // for app 102.
        dao.insertDownloadThreads(URL, 101, "a", 2, false);
        dao.insertWaitingThreads("http://app.market.example/apk/music.apk", 102, "b", 2, false);
        assertEquals(2, dao.queryByField("state", DownloadApkEntityDao.STATE_DOWNLOADING).size());
        assertEquals(2, dao.queryByField("state", DownloadApkEntityDao.STATE_WAITING).size());
        assertEquals(2, dao.queryThreadProgress("appId", 102).size());
        DownloadApkEntityDao older = new DownloadApkEntityDao(RuntimeEnvironment.getApplication());
        older.saveInWaitingState("http://app.market.example/apk/news.apk", 107, "c", 2, false);
        // Keys 1 and 2 are the thread numbers; a freshly saved waiting row starts each thread at
        // 0.
        Map<Integer, Integer> waiting = older.getFilePauseData("appId", 107);
        assertEquals(2, waiting.size());
        assertEquals(0, waiting.get(1) + waiting.get(2));
        assertEquals(DownloadApkEntityDao.STATE_WAITING, older.queryState("appId", 107));

        Map<Integer, Integer> progress = new HashMap<Integer, Integer>();
        progress.put(1, 100);
        progress.put(2, 50);
        // Thread 1 gets 100, thread 2 gets 50, and file length 300 is set on app 101's rows.
        dao.updateProgress(progress, URL, 300, 101, "a");
        progress.clear();
        progress.put(2, 80);
        // Overwrites only thread 2, with 80; thread 1 keeps 100, so the sum read back is 100 + 80
        // = 180.
        dao.updateProgressByField("appId", 101, progress);
        Map<Integer, Integer> read = dao.queryThreadProgress("downloadUrl", URL);
        assertEquals(100, (int) read.get(1));
        assertEquals(180, read.get(1) + read.get(2));
        for (DownloadApkEntity e : dao.queryByField("packName", "a")) {
            assertEquals(300, e.getFileLength());
        }

        // Both of app 101's rows become paused while app 102's stay waiting, so exactly two paused
        // rows come back.
        dao.updateState(101, DownloadApkEntityDao.STATE_PAUSE);
        List<DownloadApkEntity> paused = dao.queryByField("state", DownloadApkEntityDao.STATE_PAUSE);
        assertEquals(2, paused.size());
        assertEquals("a", paused.get(0).getPackName());
        dao.deleteByField("packName", "a");
        assertTrue(dao.queryByField("appId", 101).isEmpty());
        // Removes rows of every app, shown here by app 102's rows disappearing.
        dao.deleteAll();
        assertTrue(dao.queryByField("appId", 102).isEmpty());
    }
}
