/*
 * A JUnit rule plus helpers for the tests. The rule starts StubServer on stubs/data and makes it
 * the JVM's proxy for the test, then stops it and clears the proxy in a finally block. Unexpected
 * requests are checked only after that teardown, and only when the test itself did not throw.
 * waitFor polls a condition while stepping the Robolectric main looper. trampolineRx makes
 * RxJava's background schedulers run work on the calling thread.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.reactivex.Scheduler;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import server.StubServer;

/** Runs the stub server from stubs/data as the JVM's proxy around each test; no unexpected request may reach it. */
public class ServerRule implements TestRule {

    private StubServer server;

    public StubServer server() {
        return server;
    }

    @Override
    public Statement apply(final Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                server = StubServer.start(new File("stubs/data"), 0);
                server.useAsProxy();
                try {
                    base.evaluate();
                } finally {
                    // Stopping and clearing the proxy run even when the test throws, so the next
                    // test starts with no proxy left set.
                    server.stop();
                    StubServer.clearProxy();
                }
                // A test that passed still fails here if the server saw requests it had no answer
                // for.
                assertEquals("unexpected requests", new ArrayList<String>(), server.unexpected());
            }
        };
    }

    public static void waitFor(String what, Callable<Boolean> cond, long timeoutMs) throws Exception {
        // Each poll sleeps 20 ms for other threads and advances the looper 50 ms. waited counts
        // only the 20 ms, so a 10000 ms timeout allows 500 polls, about 25 s of looper time. The
        // condition is checked once more before each timeout test.
        for (long waited = 0; !cond.call(); waited += 20) {
            if (waited >= timeoutMs) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs RxJava's io, computation, newThread and single work inline; the main thread stays on the looper. */
    public static void trampolineRx() {
        Function<Scheduler, Scheduler> trampoline = new Function<Scheduler, Scheduler>() {
            @Override
            public Scheduler apply(Scheduler scheduler) {
                // The default scheduler is ignored, and every handler returns the trampoline.
                return Schedulers.trampoline();
            }
        };
        RxJavaPlugins.setIoSchedulerHandler(trampoline);
        RxJavaPlugins.setComputationSchedulerHandler(trampoline);
        RxJavaPlugins.setNewThreadSchedulerHandler(trampoline);
        RxJavaPlugins.setSingleSchedulerHandler(trampoline);
    }
}
