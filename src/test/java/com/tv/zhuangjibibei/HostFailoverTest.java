/*
 * Fails the main host, so the list must come from the backup host. A watcher thread restores the
 * main host as soon as an icon request to it is logged. The icon file must then reach the cache,
 * which requires another attempt after the first one failed.
 */
package com.tv.zhuangjibibei;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.Callable;

import server.StubServer;

/** When the main host fails, the backup host serves the list; icons arrive once the main host is back. */
public class HostFailoverTest extends TvTest {

    @Test
    public void backupHostServesWhenMainFails() throws Exception {
        final StubServer s = server.server();
        s.failHost("apps.example", true);
        new Thread() {
            @Override
            public void run() {
                try {
                    // Polls every 5 ms; the first icon request reaches the host while it is still
                    // failing, and the host is restored right after.
                    while (!s.requests().contains("GET apps.example/icons/movies.png")) {
                        Thread.sleep(5);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                s.failHost("apps.example", false);
            }
        }.start();
        start();
        assertTrue(s.requests().toString().contains("GET backup.example/api/app.php"));
        waitFor("icon after a failed request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cacheFile("movies").length() > 0;
            }
        });
    }
}
