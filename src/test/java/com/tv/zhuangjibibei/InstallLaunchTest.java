/*
 * Checks two launches after installs. A downloaded movies.apk with done rows is in place before
 * start. A PACKAGE_ADDED broadcast marks its tile installed and removes the file and rows, and OK
 * then starts a MAIN intent for the package. The music package has only an activity with a HOME
 * filter, and OK on its tile starts that activity.
 */
package com.tv.zhuangjibibei;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;

import com.tv.zhuangjibibei.download.filedl.database.DownloadApkDao;
import com.tv.zhuangjibibei.download.filedl.database.DownloadApkEntityDao;
import com.tv.zhuangjibibei.util.PrefsHelper;

import org.junit.Test;

import java.io.FileOutputStream;

/** PACKAGE_ADDED marks the tile installed and deletes the apk and its records; OK then launches the app, or its home activity when it has no launcher. */
public class InstallLaunchTest extends TvTest {

    @Test
    public void packageAddedMarksTileInstalledAndOkLaunches() throws Exception {
        // Equal to the code that start stores after a clear, so start leaves this apk file and its
        // rows in place.
        PrefsHelper.putString(app, "clear", "34");
        FileOutputStream out = new FileOutputStream(app.getCacheDir() + "/movies.apk");
        out.write(served("movies.apk"));
        out.close();
        DownloadApkDao dao = new DownloadApkDao(app);
        dao.insertDownloadThreads("http://app.market.example/apk/movies.apk", 101, "com.example.movies", 2, false);
        dao.updateState(101, DownloadApkEntityDao.STATE_DONE);
        start();
        install("com.example.movies", 13);
        broadcastPackage(Intent.ACTION_PACKAGE_ADDED, "com.example.movies");
        assertTrue((Boolean) field(tile(0), "installed"));
        assertFalse(cacheFile("movies.apk").exists());
        assertTrue(rows("com.example.movies").isEmpty());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(startedWith(Intent.ACTION_MAIN, "component=com.example.movies/"));

        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.music";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        // Registered without any launcher activity; the HOME filter added below gives it its only
        // entry point.
        pm().installPackage(pi);
        ComponentName cn = new ComponentName(pi.packageName, "com.example.music.Home");
        pm().addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        pm().addIntentFilterForActivity(cn, filter);
        broadcastPackage(Intent.ACTION_PACKAGE_ADDED, pi.packageName);
        // Music is the second tile.
        key(KeyEvent.KEYCODE_DPAD_RIGHT, "ap-1");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(startedWith(Intent.ACTION_MAIN, "component=com.example.music/.Home"));
    }
}
