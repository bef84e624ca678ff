/*
 * Drives a movies.apk download through download-service broadcasts only. The first two requests
 * for the file fail, so the start fails and a resume broadcast has to retry it. Pause, resume and
 * cancel are then checked by row state, tile progress and the removed temp file. A music download
 * is then paused, put back to waiting with a state-1 resume, and cancelled, after which no further
 * request for its file may follow.
 */
package com.tv.zhuangjibibei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.KeyEvent;

import com.tv.zhuangjibibei.download.filedl.database.DownloadApkEntityDao;

import org.junit.Test;

import java.util.concurrent.Callable;

/** Pause, resume and cancel broadcasts act on a running download; a cancelled waiting one stays cancelled;
 * resume retries one whose start failed. */
public class PauseResumeCancelTest extends TvTest {
    private static final String URL = "http://app.market.example/apk/movies.apk";

    private void send(String action, int state) {
        send(action, URL, "com.example.movies", state);
    }

    /**
     * Each broadcast carries the download URL as key, the package as pn, and a state; idle lets
     * the receiver run.
     */
    private void send(String action, String url, String pn, int state) {
        app.sendBroadcast(new Intent("com.dalvino.downloadservice." + action).putExtra("key", url)
                .putExtra("pn", pn).putExtra("state", state));
        idle(100);
    }

    @Test
    public void broadcastsPauseResumeAndCancelDownload() throws Exception {
        server.server().setSlow("movies.apk", 200);
        // The first two requests for the file fail, matching the mirror probe and the size request
        // awaited below.
        server.server().setFailFirst("movies.apk", 2);
        start();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor("mirror probe and size request failed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.server().gets("movies.apk") == 2;
            }
        });
        // Gives the failed start time to finish before the retry.
        idle(500);
        send("resume", 0);
        waitFor("download running", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (Long) field(tile(0), "progress") > 0L;
            }
        });
        send("pause", 0);
        waitForRows("com.example.movies", DownloadApkEntityDao.STATE_PAUSE);
        idle(500);
        // Progress once the pause has settled; after resume it must go beyond this value.
        final long paused = field(tile(0), "progress");
        send("resume", 0);
        waitForRows("com.example.movies", DownloadApkEntityDao.STATE_DOWNLOADING);
        waitFor("download going on", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (Long) field(tile(0), "progress") > paused;
            }
        });
        send("cancel", 0);
        waitFor("rows gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows("com.example.movies").isEmpty();
            }
        });
        assertFalse(cacheFile("movies.temp").exists());

        // a paused download put back to waiting and then cancelled is not started again
        final String music = "http://app.market.example/apk/music.apk";
        server.server().setSlow("music.apk", 200);
        key(KeyEvent.KEYCODE_DPAD_RIGHT, "ap-1");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor("music running", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (Long) field(tile(1), "progress") > 0L;
            }
        });
        send("pause", music, "com.example.music", 0);
        waitForRows("com.example.music", DownloadApkEntityDao.STATE_PAUSE);
        // A resume with state 1 leaves the paused download waiting rather than running, as the row
        // check shows.
        send("resume", music, "com.example.music", 1);
        waitForRows("com.example.music", DownloadApkEntityDao.STATE_WAITING);
        // Requests so far; after the cancel this count must not grow.
        int gets = server.server().gets("music.apk");
        send("cancel", music, "com.example.music", 0);
        waitFor("music rows gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows("com.example.music").isEmpty();
            }
        });
        // Long enough for a restarted download to show up as a new request.
        Thread.sleep(1500);
        assertEquals(gets, server.server().gets("music.apk"));
    }
}
