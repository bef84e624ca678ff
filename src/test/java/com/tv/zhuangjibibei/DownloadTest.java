/*
 * Presses OK on the first tile with movies.apk served slowly and follows the download to the end.
 * The tile's progress ring first shows a total of 40000 bytes, the rows go from downloading to
 * done, and the server's download counter for app 101 rises once. The file arrives in two byte
 * ranges, the temp file is renamed to movies.apk, and a VIEW intent opens it.
 */
package com.tv.zhuangjibibei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.tv.zhuangjibibei.download.filedl.database.DownloadApkEntityDao;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

/** OK on a tile downloads it in two ranged parts with the progress ring, renames it, opens the installer. */
public class DownloadTest extends TvTest {

    @Test
    public void okDownloadsTileInTwoPartsAndOpensInstaller() throws Exception {
        // Slows serving so progress can be seen before the download ends.
        server.server().setSlow("movies.apk", 20);
        start();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor("progress ring", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (Long) field(tile(0), "total") == 40000L && (Long) field(tile(0), "progress") > 0L;
            }
        });
        assertEquals(DownloadApkEntityDao.STATE_DOWNLOADING, rows("com.example.movies").get(0).getState());
        waitForRows("com.example.movies", DownloadApkEntityDao.STATE_DONE);
        waitFor("download counter", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.server().downnum("101") == 1;
            }
        });
        // 40000 bytes split over two threads gives 0-19999 and 20000-39999, 20000 bytes each; a
        // set ignores the order the threads asked in.
        assertEquals(new HashSet<String>(Arrays.asList("bytes=0-19999", "bytes=20000-39999")),
                new HashSet<String>(server.server().ranges("movies.apk")));
        assertArrayEquals(served("movies.apk"), java.nio.file.Files.readAllBytes(cacheFile("movies.apk").toPath()));
        assertFalse(cacheFile("movies.temp").exists());
        Intent view = startedWith(Intent.ACTION_VIEW, "file://" + cacheFile("movies.apk").getPath());
        assertEquals(APK, view.getType());
        // Once complete, the tile's total is back to 0 and downloadDone is set.
        assertEquals(0L, (long) (Long) field(tile(0), "total"));
        assertTrue((Boolean) field(tile(0), "downloadDone"));
    }
}
