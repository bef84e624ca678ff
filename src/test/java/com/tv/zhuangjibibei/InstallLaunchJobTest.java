package com.tv.zhuangjibibei;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.tv.zhuangjibibei.download.filedl.database.DownloadApkDao;
import com.tv.zhuangjibibei.util.PrefsHelper;

import org.junit.Test;

import java.io.FileOutputStream;

/** Job 5: PACKAGE_ADDED marks the tile installed and deletes the apk and its records; OK then launches the app. */
public class InstallLaunchJobTest extends TvTest {

    @Test
    public void packageAddedMarksTileInstalledAndOkLaunches() throws Exception {
        PrefsHelper.putString(app, "clear", "34");
        FileOutputStream out = new FileOutputStream(app.getCacheDir() + "/movies.apk");
        out.write(served("movies.apk"));
        out.close();
        DownloadApkDao dao = new DownloadApkDao(app);
        dao.insertDownloadThreads("http://app.market.example/apk/movies.apk", 101, "com.example.movies", 2, false);
        dao.updateState(101, 2);
        start();
        install("com.example.movies", 13);
        broadcastPackage(Intent.ACTION_PACKAGE_ADDED, "com.example.movies");
        assertTrue((Boolean) field(tile(0), "installed"));
        assertFalse(cacheFile("movies.apk").exists());
        assertTrue(rows("com.example.movies").isEmpty());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(startedWith(Intent.ACTION_MAIN, "component=com.example.movies/"));
    }
}
