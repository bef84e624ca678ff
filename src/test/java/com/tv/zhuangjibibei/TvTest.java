/*
 * Base class for the app's Robolectric tests. Each test runs with the stub server rule and a
 * registered package installer activity. It drives MainActivity through helpers that send keys and
 * touches, step the main looper and poll conditions. Most helpers read the home screen's private
 * fields by reflection and the download rows through DownloadApkDao. launch waits for ten tiles
 * and focus on ap-0; start also waits for the recommendation request of each launch so far, then
 * 3.5 s more.
 */
package com.tv.zhuangjibibei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.tv.zhuangjibibei.b.AppConfig;
import com.tv.zhuangjibibei.download.filedl.database.DownloadApkDao;
import com.tv.zhuangjibibei.download.filedl.database.DownloadApkEntity;
import com.tv.zhuangjibibei.screen.AppTileView;
import com.tv.zhuangjibibei.screen.HomeLayout;
import com.tv.zhuangjibibei.screen.ListAdaptor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.ServerRule;

/** Plays the TV: starts MainActivity through MyApplication against the stub server, sends keys. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w1920dp-h1080dp-land-mdpi")
public abstract class TvTest {
    /**
     * MIME type used in the installer's intent filter.
     */
    static final String APK = "application/vnd.android.package-archive";

    @Rule
    public ServerRule server = new ServerRule();

    Application app;
    MainActivity activity;
    /**
     * Counts opens, so settle waits for one app_one.php request per launch, not just for the
     * first.
     */
    private int launches;
    /**
     * getNextStartedActivity removes each intent it returns, so drained intents are kept here for
     * later startedWith calls.
     */
    private final List<Intent> started = new ArrayList<Intent>();

    @Before
    public void installer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set before any activity is built, so RxJava's background work runs inline.
        ServerRule.trampolineRx();
        ComponentName cn = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.Install");
        pm().addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType(APK);
        pm().addIntentFilterForActivity(cn, filter);
    }

    ShadowPackageManager pm() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** Installs pkg with a launcher activity, as the TV's installer would. */
    void install(String pkg, int versionCode) throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pm().installPackage(pi);
        // Gives the package a MAIN/LAUNCHER activity named pkg.Main.
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        pm().addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm().addIntentFilterForActivity(cn, filter);
    }

    void broadcastPackage(String action, String pkg) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        // 100 ms of looper time lets the broadcast reach the app's receivers.
        idle(100);
    }

    /** Starts the app and waits until it settled. */
    MainActivity start() throws Exception {
        launch();
        settle();
        return activity;
    }

    /** Waits for this launch's recommendation check: 2 s after the recommendation arrives, it focuses ap-0. */
    void settle() throws Exception {
        waitFor("recommendation request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int n = 0;
                for (String r : server.server().requests()) {
                    n += r.contains("app_one.php") ? 1 : 0;
                }
                return n >= launches;
            }
        });
        // Uptime follows the Robolectric looper clock, which each waitFor poll advances by 50 ms,
        // so this takes about 70 polls.
        final long until = android.os.SystemClock.uptimeMillis() + 3500;
        waitFor("recommendation check", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return android.os.SystemClock.uptimeMillis() > until;
            }
        });
    }

    /** Starts the app and waits for the grid and the first focus. */
    MainActivity launch() throws Exception {
        open();
        waitFor("grid", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The grid counts as ready only at exactly 10 tiles with focus on ap-0.
                return tileCount() == 10 && "ap-0".equals(cur());
            }
        });
        return activity;
    }

    /** Starts the app without waiting. */
    MainActivity open() {
        launches++;
        // setup takes the activity through create, start, resume and visible before returning.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    HomeLayout home() {
        return (HomeLayout) activity.getScreen();
    }

    int tileCount() {
        ListAdaptor adapter = field(home(), "gridAdapter");
        return adapter.getCount();
    }

    AppTileView tile(int i) {
        return home().findViewWithTag("ap-" + i);
    }

    String cur() {
        // The current view comes from the app's key handler, not from Android focus, and is
        // identified by its tag.
        View v = home().getKeyHandler().getCur();
        return v == null ? null : (String) v.getTag();
    }

    void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Posted work from the key then gets 100 ms of looper time to run.
        idle(100);
    }

    /** Key, then wait until the current view is the expected one. */
    void key(int code, final String expected) throws Exception {
        key(code);
        waitFor("focus " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(cur());
            }
        });
    }

    void idle(long ms) {
        // The looper is advanced in 50 ms steps so delayed runnables fire in order. Any ms from 1
        // to 50 still gives one step, and 100 gives two.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        ServerRule.waitFor(what, cond, 10000);
    }

    /** The first activity started with this action whose intent URI contains text, or null. */
    Intent startedWith(String action, String text) {
        Intent i;
        // Drains the newly started intents into the kept list before searching it.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(i);
        }
        for (Intent s : started) {
            // toUri(0) includes the data URI, so "package:pkg" matches an uninstall intent.
            if (action.equals(s.getAction()) && s.toUri(0).contains(text)) {
                return s;
            }
        }
        return null;
    }

    /** A finger down at y and up at y2 on the view. */
    void touch(View v, float y, float y2) {
        long t = android.os.SystemClock.uptimeMillis();
        // x is always 10. A MOVE is sent only when y2 differs, so touch(v, 10, 10) is a tap in
        // place while (10, 40) is a 30 px drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        if (y2 != y) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, y2, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y2, 0));
        idle(200);
    }

    void waitForRows(final String pkg, final int state) throws Exception {
        waitFor(pkg + " rows in state " + state, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<DownloadApkEntity> rows = rows(pkg);
                for (DownloadApkEntity e : rows) {
                    // Any row in another state fails at once. An empty list fails on the size
                    // check.
                    if (e.getState() != state) {
                        return false;
                    }
                }
                // Two rows, one per part, as each download here is stored with two threads.
                return rows.size() == 2;
            }
        });
    }

    static <T> T field(Object o, String name) {
        // Robolectric's reflection reads private fields of any class.
        return ReflectionHelpers.getField(o, name);
    }

    List<DownloadApkEntity> rows(String pkg) {
        return new DownloadApkDao(app).queryByField("packName", pkg);
    }

    static File cacheFile(String name) {
        return new File(AppConfig.cacheDir, name);
    }

    static byte[] served(String apk) throws Exception {
        // Read from stubs/data/apk, relative to the working directory, the same files the stub
        // server serves.
        return java.nio.file.Files.readAllBytes(new File("stubs/data/apk/" + apk).toPath());
    }
}
