/*
 * Checks download resumption against the stub server. Partly filled .temp files and matching
 * DownloadApkDao rows are written first. Then the app, or a DownloadTask on its own, is started,
 * and the test compares the byte ranges the server was asked for with the served apk. The server
 * is set to fail or slow some files before anything starts. A ChunkListener records "finish" and
 * "failure" in order, so the test can check what the task reported.
 */
package com.tv.zhuangjibibei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tv.zhuangjibibei.b.AppConfig;
import com.tv.zhuangjibibei.download.filedl.database.DownloadApkDao;
import com.tv.zhuangjibibei.download.filedl.database.DownloadApkEntityDao;
import com.tv.zhuangjibibei.download.filedl.task.ChunkListener;
import com.tv.zhuangjibibei.download.filedl.task.DownloadTask;
import com.tv.zhuangjibibei.util.PrefsHelper;

import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** A download interrupted by a restart resumes from its saved offsets; a failed one gives its place to a waiting one;
 * a failed part is fetched again. */
public class RestartResumeTest extends TvTest {
    /**
     * Synchronized because the listener adds from the download thread while the test thread polls
     * and compares the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final ChunkListener listener = new ChunkListener() {
        @Override
        public void onFinish(File f) {
            events.add("finish");
        }

        @Override
        public void onStart(int filesize) {
        }

        @Override
        public void onProgress(int len) {
        }

        @Override
        public void onFailure() {
            events.add("failure");
        }
    };

    /** A task for apk whose two parts were saved up to done1 and done2 bytes. */
    private DownloadTask task(String apk, int done1, int done2) throws Exception {
        // Each of the two parts covers (length + 1) / 2 bytes. The temp file gets the full length,
        // and the first done1 and done2 bytes of each part are copied from the served apk, so the
        // finished file can be compared whole. For a 33334-byte apk the split is at 16667.
        byte[] data = served(apk);
        int part = (data.length + 1) / 2;
        String url = "http://app.market.example/apk/" + apk;
        RandomAccessFile temp = new RandomAccessFile(cacheFile(apk.replace(".apk", ".temp")), "rw");
        temp.setLength(data.length);
        temp.write(data, 0, done1);
        temp.seek(part);
        temp.write(data, part, done2);
        temp.close();
        DownloadApkDao dao = new DownloadApkDao(app);
        // The row's id and the appId param both get data.length, and the package name is the apk
        // file name itself, so rows("fitness.apk") finds these rows later.
        dao.insertDownloadThreads(url, data.length, apk, 2, false);
        Map<Integer, Integer> done = new HashMap<Integer, Integer>();
        done.put(1, done1);
        done.put(2, done2);
        // The map goes from part number (1, 2) to bytes already done in that part.
        dao.updateProgress(done, url, data.length, data.length, apk);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("downloadurl", url);
        params.put("appId", String.valueOf(data.length));
        params.put("packName", apk);
        // Two threads, to match the two parts saved above.
        return new DownloadTask(app, AppConfig.cacheDir, 2, params);
    }

    private void run(final DownloadTask task, String apk) throws Exception {
        // Cleared first, so a finish left over from an earlier task cannot end the wait.
        events.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // start runs on its own thread while this thread polls for the finish event.
                task.start(listener);
            }
        }).start();
        waitFor("finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains("finish");
            }
        });
        // The .temp file must hold exactly the served bytes once the parts are joined.
        assertArrayEquals(served(apk), java.nio.file.Files.readAllBytes(cacheFile(apk.replace(".apk", ".temp")).toPath()));
    }

    @Test
    public void interruptedDownloadResumesFromSavedOffsets() throws Exception {
        byte[] apk = served("music.apk");
        PrefsHelper.putString(app, "clear", "34");
        // Music is 30002 bytes, so its split is at 15001. With 5000 and 7000 bytes saved, the
        // resumed ranges are 5000-15000 and 15001 + 7000 = 22001 up to 30001.
        RandomAccessFile temp = new RandomAccessFile(new File(app.getCacheDir(), "music.temp"), "rw");
        temp.setLength(apk.length);
        temp.write(apk, 0, 5000);
        temp.seek(15001);
        temp.write(apk, 15001, 7000);
        temp.close();
        DownloadApkDao dao = new DownloadApkDao(app);
        dao.insertDownloadThreads("http://app.market.example/apk/music.apk", 102, "com.example.music", 2, false);
        Map<Integer, Integer> done = new HashMap<Integer, Integer>();
        done.put(1, 5000);
        done.put(2, 7000);
        dao.updateProgress(done, "http://app.market.example/apk/music.apk", apk.length, 102, "com.example.music");
        // Movies and games are inserted as running downloads and weather as waiting. The server's
        // failure and slowness settings go in before start, so the first requests already see
        // them.
        dao.insertDownloadThreads("http://app.market.example/apk/movies.apk", 101, "com.example.movies", 2, false);
        dao.insertDownloadThreads("http://app.market.example/apk/games.apk", 104, "com.example.games", 2, false);
        dao.insertWaitingThreads("http://app.market.example/apk/weather.apk", 103, "com.example.weather", 2, false);
        server.server().setFailFirst("movies.apk", 2);
        server.server().setSlow("games.apk", 60000);

        start();
        waitForRows("com.example.music", DownloadApkEntityDao.STATE_DONE);
        waitForRows("com.example.weather", DownloadApkEntityDao.STATE_DONE);
        // Compared as sets, because the two parts are requested in no fixed order.
        assertEquals(new HashSet<String>(Arrays.asList("bytes=5000-15000", "bytes=22001-30001")),
                new HashSet<String>(server.server().ranges("music.apk")));
        assertArrayEquals(apk, java.nio.file.Files.readAllBytes(cacheFile("music.apk").toPath()));

        // kids.apk: the shorter last part is complete, so only the first is asked for
        server.server().setSlow("kids.apk", 20);
        // For a 17777-byte kids.apk the split is at 8889. The second part then holds 8888 bytes,
        // all saved, and the first resumes at 3000 and ends at byte 8888.
        run(task("kids.apk", 3000, 8888), "kids.apk");
        assertEquals(Arrays.asList("bytes=3000-8888"), server.server().ranges("kids.apk"));

        // fitness.apk: the first part is complete; the second fails once, is asked for again, and all bytes count
        server.server().setSlow("fitness.apk", 10);
        DownloadTask task = task("fitness.apk", 16667, 2000);
        server.server().setFailFirst("fitness.apk", 1);
        run(task, "fitness.apk");
        // The failure is reported before the finish. Both requests for the second part start at
        // 16667 + 2000 = 18667, so the retry resumes from the saved offset, not from where the
        // failed attempt stopped.
        assertEquals(Arrays.asList("failure", "finish"), events);
        assertEquals(Arrays.asList("bytes=18667-33333", "bytes=18667-33333"), server.server().ranges("fitness.apk"));
        task.pause();
        assertEquals(DownloadApkEntityDao.STATE_DONE, rows("fitness.apk").get(0).getState());

        // a start that cannot write its file tells the listener
        events.clear();
        // fitness.temp is a plain file, so used as the directory no file can be created under it.
        // start runs on this thread, and the failure has to be recorded by the time it returns.
        new DownloadTask(app, cacheFile("fitness.temp").getPath(), 2, task.getParams()).start(listener);
        assertEquals(Arrays.asList("failure"), events);
    }
}
