/*
 * Exercises the app-offer flow on the detail screen end to end, using the stub server and
 * Robolectric's package manager. The first test clicks the action button and polls the label and
 * the started activities until the installer intent appears. It then checks the bus events, the
 * stored download row, the file bytes and the stats events. Finally it simulates the install and
 * checks that the button turns into a launcher. The second test posts install broadcasts and
 * download events while no message is cached, or before the messages load. A global RxJava handler
 * collects any error so the test can prove none escaped.
 */
package com.dalsaria.flames.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dalsaria.blankdoor.downloader.entry.DownloadStatus;
import com.dalsaria.blankdoor.downloader.observer.DownloadRegistry;
import com.dalsaria.flames.phrike.db.DBController;
import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.provider.bll.application.configuration.phrike.PhrikeApkDownloadEvent;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.support.rxbus.RxBus2;
import com.dalsaria.flames.ui.detail.MessageDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.functions.Consumer;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The offered app downloads with its label showing progress, installs, and after PACKAGE_ADDED opens. */
public class FlamesUiDownloadTest extends FlamesUiHarness {

    /**
     * Package of the offered app; install() registers it and its launcher activity under this
     * name.
     */
    private static final String PKG = "com.example.fitness";

    @Test
    public void offeredAppDownloadsInstallsAndOpens() throws Exception {
        List<MessageData> list = loadMessages();
        MessageDetailActivity detail = openDetail(list, 0);
        final TextView button = field(field(detail, "messageDetailItemView"), "actionButton");
        assertEquals("下载", button.getText().toString());
        // Subscribing before the click captures every download event posted on the bus, and
        // trampoline runs the subscription inline on the test thread.
        final TestObserver<PhrikeApkDownloadEvent> events = RxBus2.get().register(PhrikeApkDownloadEvent.class)
                .subscribeOn(Schedulers.trampoline()).test();
        // Slows the stub server's delivery of the apk so the poll below can catch intermediate
        // percentage labels.
        server.server().setSlow("fitness.apk", 20);

        button.performClick();
        final List<String> labels = new ArrayList<String>();
        final Intent[] installer = new Intent[1];
        // Each poll records the current label and takes the next started activity. The loop ends
        // when the installer intent appears, within the limit the harness passes to the server
        // rule.
        waitFor("installer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                labels.add(button.getText().toString());
                installer[0] = shadowOf(app).getNextStartedActivity();
                return installer[0] != null;
            }
        });
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // At least one sampled label must be a percentage with two decimals and an integer part
        // that does not start with 0. For example, 37.50% matches, while 0.50% does not, because
        // the digit before the dot would be 0.
        assertTrue(labels.toString(), labels.toString().matches(".*[1-9]\\d*\\.\\d\\d%.*"));
        List<String> types = new ArrayList<String>();
        for (PhrikeApkDownloadEvent e : events.values()) {
            types.add(e.getType());
        }
        assertTrue(types.toString(), types.containsAll(Arrays.asList("event_type_start", "event_type_update", "event_type_complete")));
        // The download row is keyed by the offer's app id 3003. It must be marked completed, and
        // its saved file must be byte-identical to the stubbed apk.
        DownloadEntry entry = DBController.getInstance().queryById("3003");
        assertEquals(DownloadStatus.completed, entry.status);
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/apk/fitness.apk").toPath()),
                Files.readAllBytes(new File(entry.filePath).toPath()));
        // The completed download must have produced a msgtj stats event for app 3003 that carries
        // the field type=3.
        assertTrue(stat("msgtj appid=3003 ", " type=3"));
        // the end announced again, as a progress message that raced it would, and a progress event
        // handled after the end: neither opens the installer a second time
        DownloadRegistry.getInstance(app).addEntry(entry);
        // Posted after the end was re-announced to the registry, this update reaches the screen
        // once the download has already completed.
        RxBus2.get().post(new PhrikeApkDownloadEvent("event_type_update", entry));
        // Gives the re-announced end and the late update 300 ms of main-looper time before
        // checking that no second activity was started.
        idle(300);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Registers the package and fires PACKAGE_ADDED. The label, the database row, the stats
        // events and the history are checked against that change.
        install();
        assertEquals("打开", button.getText().toString());
        // Once the app is installed, the download row for 3003 is gone from the database.
        assertNull(DBController.getInstance().queryById("3003"));
        assertTrue(stat("msgtj appid=3003 ", " type=4"));
        assertTrue(stat("errtj appid=3003 ", " status=10 "));
        // History must now hold the offer's id, now that the app is installed.
        assertTrue(history().contains("3003"));
        // With the package installed and a launcher activity registered, the click starts that
        // activity.
        button.performClick();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(PKG + ".Main", launch.getComponent().getClassName());
    }

    @Test
    public void eventsWithoutTheirMessageAreIgnored() throws Exception {
        // Collects the errors RxJava routes to its global handler so the test can assert there
        // were none. The harness resets the plugins after each test.
        final List<Throwable> errors = new ArrayList<Throwable>();
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) {
                errors.add(t);
            }
        });
        // nothing cached yet: the screen opens empty, and an install and a download start find no message
        ActivityController<MessageDetailActivity> empty = Robolectric.buildActivity(MessageDetailActivity.class,
                new Intent(app, MessageDetailActivity.class)).setup();
        // Lets the empty screen finish its startup work on the main looper before the events
        // arrive.
        idle(200);
        // This install broadcast is for a package that no cached message offers, and so is the
        // download start posted below.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        DownloadEntry other = new DownloadEntry("9", "other", "com.example.other", "http://app.market.example/apk/other.apk",
                1000, null, "1", "", "", "", "9");
        RxBus2.get().post(new PhrikeApkDownloadEvent("event_type_start", other));
        idle(200);
        // With nothing cached, the pager has no pages.
        assertEquals(0, ((ViewPager) field(empty.get(), "viewPager")).getAdapter().getCount());

        // progress before the messages have loaded, then after
        List<MessageData> list = loadMessages();
        // Only create() runs here, not setup(), so the progress events arrive before the screen is
        // started or resumed.
        ActivityController<MessageDetailActivity> detail = Robolectric.buildActivity(MessageDetailActivity.class,
                new Intent(app, MessageDetailActivity.class).putExtra("message", list.get(0))).create();
        // A download entry with the same app id as message 0, marked downloading, whose progress
        // is posted straight onto the bus with no real download behind it.
        DownloadEntry entry = new DownloadEntry("3003", "健身课堂", PKG, "http://app.market.example/apk/fitness.apk",
                1000, null, "2.4.0", "", "", "", "106");
        entry.status = DownloadStatus.downloading;
        progress(entry, 50);
        // The label follows the latest posted value, formatted with two decimals: 60 becomes
        // 60.00%.
        progress(entry, 60);
        TextView button = field(field(detail.get(), "messageDetailItemView"), "actionButton");
        assertEquals("60.00%", button.getText().toString());
        assertTrue(errors.toString(), errors.isEmpty());
        // The empty screen was set up to resumed, so it is paused and stopped before destroy. The
        // other screen was only created, so it is destroyed directly.
        empty.pause().stop().destroy();
        detail.destroy();
    }

    /**
     * Sets the percentage on the shared entry and posts an update event. It then runs 200 ms of
     * main-looper time so the screen handles the event.
     */
    private static void progress(DownloadEntry entry, float percent) {
        entry.progress = percent;
        RxBus2.get().post(new PhrikeApkDownloadEvent("event_type_update", entry));
        idle(200);
    }

    /**
     * Returns true when some recorded stats event starts with start and contains part. It returns
     * false when none does, including when no events were recorded.
     */
    private boolean stat(String start, String part) {
        for (String e : server.server().events()) {
            // Appending a space lets a part with a trailing space, such as " status=10 ", match a
            // field at the very end of the event line.
            if (e.startsWith(start) && (e + " ").contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Simulates installing the offered app. It registers a package info with version code 8, adds
     * PKG.Main with a MAIN/LAUNCHER filter, then sends PACKAGE_ADDED and lets the main looper
     * handle it. After this, the click asserted in the first test starts PKG.Main.
     */
    private void install() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        pi.versionCode = 8;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ComponentName cn = new ComponentName(PKG, PKG + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        idle(200);
    }
}
