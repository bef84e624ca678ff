/*
 * Shared Robolectric setup for update-dialog tests. Each test gets a stub server offering build 35
 * of PKG, a plain host activity, and screen sizes computed from a MainActivity instance. check
 * runs a real UpdateManager check, waits until the stub server logs a new check request, and picks
 * the dialog intent out of what was started. dialog then builds that activity, and the After hook
 * tears it down. started drains the shadow application's queue of started activities into a list
 * kept for the whole test, so later queries still see earlier intents.
 */
package com.dalsaria.update;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalsaria.update.view.UpdateDialog;
import com.tv.zhuangjibibei.MainActivity;
import com.tv.zhuangjibibei.util.ScreenSize;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.ServerRule;

/** The update check from a plain host activity, and the dialog built from the intent it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w1920dp-h1080dp-land-mdpi")
public abstract class UpdateTestBase {
    /**
     * Package the stub server offers an update for, with version code 35 set in host.
     */
    static final String PKG = "com.tv.zhuangjibibei";
    /**
     * Apk name counted on the stub server to show that the update's own apk is not requested.
     */
    static final String APK = "zhuangjibibei-35.apk";
    /**
     * Action of the intent that opens a package's detail screen in the market.
     */
    static final String DETAIL = "com.dalvino.action.act.detail";

    @Rule
    public ServerRule server = new ServerRule();

    Application app;
    Activity host;
    /**
     * Controllers of every dialog built, kept so destroyDialogs can run each to the end of its
     * lifecycle.
     */
    private final List<ActivityController<UpdateDialog>> dialogs = new ArrayList<ActivityController<UpdateDialog>>();
    /**
     * Intents drained from the shadow application; only check clears it, so startedWith sees
     * everything started since then.
     */
    private final List<Intent> started = new ArrayList<Intent>();

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        server.server().setUpdateBuild(PKG, 35, "0");
        // Leaves touch mode, so focus behaves as it does with key input rather than touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // the dialog scales from the screen that MainActivity measures at start
        ReflectionHelpers.setStaticField(MainActivity.class, "instance", Robolectric.buildActivity(MainActivity.class).get());
        ScreenSize.initScreenSize();
    }

    @After
    public void destroyDialogs() {
        for (ActivityController<UpdateDialog> c : dialogs) {
            c.pause().stop().destroy();
        }
    }

    /** Runs checkUpdate and waits for its request; returns the dialog intent it started, or null. */
    Intent check(String appKey, boolean manual) throws Exception {
        // Counts before the call, so the wait ends on the request made by this call rather than on
        // an earlier one.
        final int before = checks();
        new UpdateManager(host, appKey).checkUpdate(manual);
        waitFor("update check", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return checks() > before;
            }
        });
        // A logged request does not mean the reply was handled; settle gives the response time to
        // start the dialog.
        settle(300);
        Intent dialog = null;
        for (Intent i : started()) {
            // If several dialog intents were started, the last one is kept.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(UpdateDialog.class.getName())) {
                dialog = i;
            }
        }
        // Cleared so that intents from the check do not show up in the test's later startedWith
        // queries.
        started.clear();
        return dialog;
    }

    Intent check(boolean manual) throws Exception {
        return check("YOUR_UPDATE_APP_KEY", manual);
    }

    private int checks() {
        int n = 0;
        for (String r : server.server().requests()) {
            // Only GET requests to the check endpoint count; apk downloads and other requests are
            // ignored.
            if (r.startsWith("GET update.example/api/check?")) {
                n++;
            }
        }
        return n;
    }

    UpdateDialog dialog(Intent intent) {
        // A null intent means the check started no dialog, and the test fails here with that
        // message.
        assertNotNull("no dialog started", intent);
        ActivityController<UpdateDialog> c = Robolectric.buildActivity(UpdateDialog.class, intent).setup();
        dialogs.add(c);
        return c.get();
    }

    /** Every activity started so far in this test. */
    List<Intent> started() {
        Intent i;
        // getNextStartedActivity removes each intent from the shadow queue, so intents must be
        // kept here or later calls would miss them.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(i);
        }
        return started;
    }

    List<Intent> startedWith(String action) {
        List<Intent> l = new ArrayList<Intent>();
        for (Intent i : started()) {
            if (action.equals(i.getAction())) {
                l.add(i);
            }
        }
        return l;
    }

    /** Waits for the installer intent and returns the file it opens. */
    File installed() throws Exception {
        waitFor("installer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !startedWith(Intent.ACTION_VIEW).isEmpty();
            }
        });
        // The first VIEW intent is taken as the installer; the path of its data URI is the
        // downloaded file.
        Intent view = startedWith(Intent.ACTION_VIEW).get(0);
        return new File(view.getData().getPath());
    }

    void install(String pkg) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // Registers the package with the shadow package manager only; no broadcast is sent, so
        // tests send PACKAGE_ADDED themselves.
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    static byte[] served(String apk) throws Exception {
        // Bytes the stub server serves for an apk, read from its data directory for a
        // byte-for-byte comparison.
        return Files.readAllBytes(new File("stubs/data/apk", apk).toPath());
    }

    static View view(Activity a, int id) {
        return a.findViewById(id);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        // Hands the condition to ServerRule.waitFor with a 10000 ms limit; what labels the wait.
        ServerRule.waitFor(what, cond, 10000);
    }

    /** Lets real threads and the main looper run for about ms. */
    static void settle(long ms) throws Exception {
        // Alternates 20 ms sleeps for real threads with 20 ms of main-looper time. For example,
        // 100 gives five steps, any ms from 1 to 20 gives one step, and 0 gives none.
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
