/*
 * Base class for the Flames UI tests. Each test gets the stub server rule, Flames configured on
 * the Robolectric application before the test, and RxJava plugins reset after it. Helpers load the
 * message list from the server, open the detail activity on one message and read the saved
 * history. Other helpers send key presses, advance the main looper in 50 ms steps, poll a
 * condition through the server rule and read private fields by reflection. Most helpers advance
 * the looper themselves, so callers see posted UI work already done.
 */
package com.dalsaria.flames.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.dalsaria.flames.FlamesManager;
import com.dalsaria.flames.phrike.db.DBController;
import com.dalsaria.flames.provider.bll.interactor.impl.MessageInteractorImpl;
import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.ui.detail.MessageDetailActivity;
import com.tv.zhuangjibibei.b.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.plugins.RxJavaPlugins;
import stubserver.ServerRule;

/** Flames set up as MyApplication does (channel "test", device "dev1"), Rx off-main work inline, the stub server as proxy. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w1920dp-h1080dp-land-mdpi")
public abstract class FlamesUiHarness {

    /**
     * A JUnit rule that gives each test its own stub server. Tests reach its controls through
     * server.server().
     */
    @Rule
    public ServerRule server = new ServerRule();

    protected Application app;

    @Before
    public void setUpFlames() {
        ServerRule.trampolineRx();
        app = RuntimeEnvironment.getApplication();
        FlamesManager.getInstance().setApplicationContext(app).setChannel("test").setDeviceId("dev1").initProvider();
        AppConfig.cacheDir = app.getCacheDir().getPath();
    }

    @After
    public void tearDownFlames() {
        // Removes the scheduler hooks and any error handler a test installed, so they do not carry
        // over into the next test.
        RxJavaPlugins.reset();
    }

    /** The message list as the bar loads it (also caches it for the detail screen). */
    protected List<MessageData> loadMessages() {
        // blockingFirst waits for the first emission, so the list is ready when this returns.
        return new MessageInteractorImpl().requestNetMessageList().blockingFirst().getMessageList();
    }

    /** Opens the detail screen on message #index of the list, as the bar does. */
    protected MessageDetailActivity openDetail(List<MessageData> list, int index) {
        Intent intent = new Intent(app, MessageDetailActivity.class);
        intent.putExtra("message", list.get(index));
        // The cast throws if the list's implementation is not Serializable.
        intent.putExtra("messageList", (Serializable) list);
        // setup() drives create, start and resume, and the idle that follows lets posted UI work
        // run.
        MessageDetailActivity activity = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
        idle(200);
        return activity;
    }

    /** Openids of the saved message history. */
    protected static List<String> history() {
        List<String> ids = new ArrayList<String>();
        for (MessageHistory h : DBController.getInstance().queryAllMessageHistory()) {
            ids.add(h.getId());
        }
        return ids;
    }

    /**
     * Sends a full press, down and then up, and then runs 100 ms of main-looper time.
     */
    protected static void key(android.app.Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(100);
    }

    protected static void idle(long ms) {
        // Advances the looper in 50 ms slices. A value that is not a multiple of 50 rounds up: 120
        // runs three slices, or 150 ms. A value of 0 runs none.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    protected static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        // Polls the condition through the server rule's poller, with 10000 passed as the limit.
        ServerRule.waitFor(what, cond, 10000);
    }

    protected static <T> T field(Object o, String name) {
        // Reads a private field by name through Robolectric reflection. The cast to T is
        // unchecked, so a wrong type fails at the caller's assignment.
        return ReflectionHelpers.getField(o, name);
    }
}
