/*
 * Robolectric tests of the downloader against a stub server. Each test queues a DownloadEntry3
 * with three URLs and waits until the listener sees the expected end status. It then checks which
 * hosts were asked, the saved bytes, how many completions arrived and whether the file exists.
 * Server-side failure counts drive the fallbacks: two failures push the download onto the third
 * URL, and four use up all three tries.
 */
package com.dalsaria.blankdoor.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dalsaria.blankdoor.downloader.entry.DownloadEntry3;
import com.dalsaria.blankdoor.downloader.entry.DownloadStatus;
import com.dalsaria.blankdoor.downloader.observer.EntryObserver;
import com.dalsaria.blankdoor.downloader.utilities.FileUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.ServerRule;

/** The downloader tries url, reurl and reurl2, stops after three tries and checks the md5. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w1920dp-h1080dp-land-mdpi")
public class DownloaderTest {
    static final String APK = "browser.apk";
    static final String URL = "http://app.market.example/apk/" + APK;
    static final String REURL = "http://app.store.example/apk/" + APK;
    static final String REURL2 = "http://127.0.0.1/apk/" + APK;

    @Rule
    public ServerRule server = new ServerRule();

    private DownloadConfig config;
    /**
     * Synchronized because the listener adds to it while the test thread polls it in waitFor.
     */
    private final List<DownloadStatus> statuses = Collections.synchronizedList(new ArrayList<DownloadStatus>());

    /**
     * Runs before each test so that every test has its listener on the shared DownloadConfig
     * instance.
     */
    @Before
    public void listen() {
        Application app = RuntimeEnvironment.getApplication();
        config = DownloadConfig.getInstance(app);
        config.addListener(new EntryObserver() {
            @Override
            public void onEntryUpdated(DownloadEntry3 entry) {
                // Only ids starting with t- are recorded, which keeps statuses of other entries
                // out of the counts.
                if (entry.id.startsWith("t-")) {
                    statuses.add(entry.status);
                }
            }
        });
    }

    private DownloadEntry3 download(String id, String md5v, final DownloadStatus end) throws Exception {
        return download(new DownloadEntry3(id, URL, REURL, REURL2, "com.example.browser", md5v, 0, null, null), end);
    }

    private DownloadEntry3 download(DownloadEntry3 entry, final DownloadStatus end) throws Exception {
        // After queuing, waits up to ten seconds for the end status. It then idles the main looper
        // in 15 rounds of 20 ms, so late callbacks, such as a second completion, are counted
        // before the asserts.
        config.add(entry);
        ServerRule.waitFor(end.name(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return statuses.contains(end);
            }
        }, 10000);
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return entry;
    }

    private List<String> requests() {
        List<String> l = new ArrayList<String>();
        for (String r : server.server().requests()) {
            if (r.endsWith("/apk/" + APK)) {
                // Turns a logged line such as "GET app.market.example/apk/browser.apk" into its
                // host: index 4 skips "GET " and the first slash ends the host.
                l.add(r.substring(4, r.indexOf('/')));
            }
        }
        return l;
    }

    private static byte[] served() throws Exception {
        return Files.readAllBytes(new File("stubs/data/apk/" + APK).toPath());
    }

    private static String md5() throws Exception {
        // Hex MD5 of the served file; %032x pads with leading zeros, so a digest that starts with
        // a zero byte still gives 32 characters.
        byte[] d = java.security.MessageDigest.getInstance("MD5").digest(served());
        return String.format("%032x", new java.math.BigInteger(1, d));
    }

    @Test
    public void oneRequestGivesTheExactFileAndOneCompletion() throws Exception {
        // The first URL succeeds, so only the market host is asked. The file equals the served
        // bytes, sits at config.getFile(URL), completes once and is not writable by others.
        DownloadEntry3 entry = download("t-ok", md5(), DownloadStatus.completed);
        assertEquals(Arrays.asList("app.market.example"), requests());
        assertArrayEquals(served(), Files.readAllBytes(new File(entry.filePath).toPath()));
        assertEquals(config.getFile(URL).getPath(), entry.filePath);
        assertEquals(1, Collections.frequency(statuses, DownloadStatus.completed));
        assertFalse(Files.getPosixFilePermissions(new File(entry.filePath).toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void failuresFallBackToReurlThenReurl2() throws Exception {
        // The first two GETs fail, so the first try hits url, the second hits reurl and the third
        // succeeds on reurl2.
        server.server().setFailFirst(APK, 2);
        DownloadEntry3 entry = download("t-fallback", null, DownloadStatus.completed);
        assertEquals(Arrays.asList("app.market.example", "app.store.example", "127.0.0.1"), requests());
        assertArrayEquals(served(), Files.readAllBytes(new File(entry.filePath).toPath()));
    }

    @Test
    public void threeFailedTriesPauseTheEntry() throws Exception {
        // Four failures outlast the three tries, so exactly three GETs happen and the entry ends
        // paused without completing.
        server.server().setFailFirst(APK, 4);
        download("t-fail", null, DownloadStatus.paused);
        assertEquals(3, server.server().gets(APK));
        assertEquals(0, Collections.frequency(statuses, DownloadStatus.completed));
    }

    @Test
    public void md5MismatchTriesEachUrlThenPausesWithoutTheFile() throws Exception {
        // This md5 cannot match the served file. Each of the three URLs is tried once, nothing
        // completes, and no file under the URL's md5 name is left in the download directory.
        download("t-md5", "0123456789abcdef0123456789abcdef", DownloadStatus.paused);
        assertEquals(Arrays.asList("app.market.example", "app.store.example", "127.0.0.1"), requests());
        assertEquals(0, Collections.frequency(statuses, DownloadStatus.completed));
        assertFalse(new File(config.getFilePathDir(), FileUtil.getMd5FileName(URL)).exists());
    }

    @Test
    public void redirectOnTheLastTryIsNotSavedAsTheDownload() throws Exception {
        // Two failures push the third try onto the local server, which answers every request with
        // a 302 to REURL2 and a short body.
        server.server().setFailFirst(APK, 2);
        final AtomicInteger redirects = new AtomicInteger();
        HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = "moved".getBytes();
                redirects.incrementAndGet();
                ex.getResponseHeaders().add("Location", REURL2);
                ex.sendResponseHeaders(302, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        local.start();
        // Keeps localhost requests off any proxy so they reach the local server; the finally block
        // restores the property and stops the server even if the wait fails.
        System.setProperty("http.nonProxyHosts", "localhost");
        try {
            String moved = "http://localhost:" + local.getAddress().getPort() + "/apk/" + APK;
            download(new DownloadEntry3("t-302", URL, REURL, moved, "com.example.browser", null, 0, null, null), DownloadStatus.paused);
        } finally {
            System.setProperty("http.nonProxyHosts", "");
            local.stop(0);
        }
        // One redirect means the third try reached the local server once; the entry must end
        // paused, not completed with the redirect body saved as the file.
        assertEquals(1, redirects.get());
        assertEquals(0, Collections.frequency(statuses, DownloadStatus.completed));
    }
}
