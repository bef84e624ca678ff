/*
 * Robolectric test of the background self-update. With a stub server that offers build 35, or
 * nothing, it builds an UpdateChecker and waits for the download. It then checks that no installer
 * opens until a key press, that a second key opens nothing more, and that stopListening removes
 * one observer. Two shared lists collect the download statuses the listener sees and the
 * ACTION_VIEW intents started so far.
 */
package com.dalsaria.blankdoor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.dalsaria.blankdoor.downloader.DownloadConfig;
import com.dalsaria.blankdoor.downloader.entry.DownloadEntry3;
import com.dalsaria.blankdoor.downloader.entry.DownloadStatus;
import com.dalsaria.blankdoor.downloader.observer.DownloadRegistry;
import com.dalsaria.blankdoor.downloader.observer.EntryObserver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.ServerRule;

/** A newer build is downloaded in the background; the next key opens the installer once. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w1920dp-h1080dp-land-mdpi")
public class BlankdoorTest {
    /**
     * The exact request line the stub server logs for this package's update check.
     */
    static final String CHECK = "GET api.appstore.example/api/down/tjapp_api.php?packagename=com.tv.zhuangjibibei";

    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Every status reported to the listener, in order and with repeats.
     */
    private final List<DownloadStatus> statuses = new ArrayList<DownloadStatus>();
    /**
     * Accumulates across calls to installers(), because the shadow hands out each started intent
     * only once.
     */
    private final List<Intent> started = new ArrayList<Intent>();

    /**
     * Both tests wait for the check request right after this returns, so building the checker
     * starts the check. The status listener is registered first so that no status is missed.
     */
    private UpdateChecker checker() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadConfig.getInstance(app).addListener(new EntryObserver() {
            @Override
            public void onEntryUpdated(DownloadEntry3 entry) {
                statuses.add(entry.status);
            }
        });
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        return new UpdateChecker(host, "znds");
    }

    private List<Intent> installers() {
        Intent i;
        // Drains every activity started since the last call and keeps only ACTION_VIEW ones, so
        // other launches do not count as installers.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                started.add(i);
            }
        }
        return started;
    }

    /**
     * Alternates real 20 ms sleeps with advancing the main looper 20 ms, so background work can
     * finish and its posted results run; settle(200) does 10 rounds.
     */
    private static void settle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void newerBuildIsDownloadedAndTheNextKeyOpensTheInstallerOnce() throws Exception {
        // The stub server offers build 35 for this package; the second test leaves this unset, so
        // no newer build is found.
        server.server().setBlankdoor("com.tv.zhuangjibibei", 35);
        UpdateChecker checker = checker();
        ServerRule.waitFor("download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return statuses.contains(DownloadStatus.completed);
            }
        }, 10000);
        // Both the check and the APK request must have happened, and the APK must have been
        // fetched exactly once.
        assertTrue(server.server().requests().contains(CHECK));
        assertTrue(server.server().requests().contains("GET app.market.example/apk/zhuangjibibei-bd35.apk"));
        assertEquals(1, server.server().gets("zhuangjibibei-bd35.apk"));
        // Gives an early installer launch time to appear before asserting that there is none.
        settle(200);
        assertTrue(installers().isEmpty());

        // The first key press after completion opens exactly one installer whose data is the
        // downloaded APK, byte for byte equal to the served file.
        checker.onKeyPressed(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, installers().size());
        assertEquals("application/vnd.android.package-archive", installers().get(0).getType());
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/apk/zhuangjibibei-bd35.apk").toPath()),
                Files.readAllBytes(new File(installers().get(0).getData().getPath()).toPath()));
        // A second press must not open another, so the installer is offered once.
        checker.onKeyPressed(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, installers().size());

        // stopListening must unregister exactly one observer from the registry.
        int observers = DownloadRegistry.getInstance(RuntimeEnvironment.getApplication()).countObservers();
        checker.stopListening();
        assertEquals(observers - 1, DownloadRegistry.getInstance(RuntimeEnvironment.getApplication()).countObservers());
    }

    @Test
    public void noNewerBuildDownloadsNothing() throws Exception {
        UpdateChecker checker = checker();
        ServerRule.waitFor("check", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.server().requests().contains(CHECK);
            }
        }, 10000);
        // After the check, waits so that a download started by mistake would show up as a GET or a
        // status.
        settle(300);
        assertEquals(0, server.server().gets("zhuangjibibei-bd35.apk"));
        assertTrue(statuses.isEmpty());
        checker.onKeyPressed(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(installers().isEmpty());
    }
}
