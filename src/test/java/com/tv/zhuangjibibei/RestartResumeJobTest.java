package com.tv.zhuangjibibei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tv.zhuangjibibei.download.filedl.database.DownloadApkDao;
import com.tv.zhuangjibibei.util.PrefsHelper;

import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** Job 9: a download interrupted by a restart resumes from its saved offsets; a failed one gives its place to a waiting one. */
public class RestartResumeJobTest extends TvTest {

    @Test
    public void interruptedDownloadResumesFromSavedOffsets() throws Exception {
        byte[] apk = served("music.apk");
        PrefsHelper.putString(app, "clear", "34");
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
        dao.insertDownloadThreads("http://app.market.example/apk/movies.apk", 101, "com.example.movies", 2, false);
        dao.insertDownloadThreads("http://app.market.example/apk/games.apk", 104, "com.example.games", 2, false);
        dao.insertWaitingThreads("http://app.market.example/apk/weather.apk", 103, "com.example.weather", 2, false);
        server.server().setFailFirst("movies.apk", 2);
        server.server().setSlow("games.apk", 60000);

        start();
        waitForRows("com.example.music", 2);
        waitForRows("com.example.weather", 2);
        assertEquals(new HashSet<String>(Arrays.asList("bytes=5000-15000", "bytes=22001-30001")),
                new HashSet<String>(server.server().ranges("music.apk")));
        assertArrayEquals(apk, java.nio.file.Files.readAllBytes(cacheFile("music.apk").toPath()));
    }
}
