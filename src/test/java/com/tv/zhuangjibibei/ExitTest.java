/*
 * Starts a slowed two-part download and presses Back on the home screen. Right away, the activity
 * must be finishing, the downloading list empty, and old.apk, part.TEMP, x.dalsaria and
 * movies.temp gone, while keep.png and acc remain. After the download threads have had time to
 * stop, neither the apk nor the temp file reappears, the rows are gone and no installer intent is
 * started.
 */
package com.tv.zhuangjibibei;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.tv.zhuangjibibei.download.filedl.service.DownloadManager2;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

/** Back on the home screen stops downloads, removes cached apk/temp files and records, and finishes. */
public class ExitTest extends TvTest {

    @Test
    public void backCleansCacheAndFinishes() throws Exception {
        server.server().setSlow("movies.apk", 100);
        start();
        String[] names = {"old.apk", "part.TEMP", "x.dalsaria", "keep.png", "acc"};
        for (String n : names) {
            assertTrue(cacheFile(n).createNewFile());
        }
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor("both parts running", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.server().ranges("movies.apk").size() == 2 && (Long) field(tile(0), "progress") > 0L;
            }
        });
        // Lets bytes reach movies.temp, so there is a partial file to remove.
        idle(200);

        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        assertTrue(((List<?>) field(DownloadManager2.getInstance(), "downloadingList")).isEmpty());
        for (String n : new String[] {"old.apk", "part.TEMP", "x.dalsaria", "movies.temp"}) {
            assertFalse(n, cacheFile(n).exists());
        }
        assertTrue(cacheFile("keep.png").exists() && cacheFile("acc").exists());
        // Waits out any work still running in the stopped threads, so files or rows written
        // afterwards would be caught.
        Thread.sleep(2500);
        idle(500);
        assertFalse(cacheFile("movies.apk").exists() || cacheFile("movies.temp").exists());
        assertTrue(rows("com.example.movies").isEmpty());
        assertNull(startedWith(Intent.ACTION_VIEW, "movies.apk"));
    }
}
