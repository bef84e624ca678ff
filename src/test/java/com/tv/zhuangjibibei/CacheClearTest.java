/*
 * Checks a start where the stored "clear" value, 33 here, is an older version code. The cache
 * directory is emptied except for a fixed set of names, the download rows are deleted, and the
 * stored value becomes 34. The cleared download is not resumed either.
 */
package com.tv.zhuangjibibei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tv.zhuangjibibei.download.filedl.database.DownloadApkDao;
import com.tv.zhuangjibibei.util.PrefsHelper;

import org.junit.Test;

import java.io.File;

/** A new version code clears the cache except its kept names, and the download records. */
public class CacheClearTest extends TvTest {
    /**
     * Names that must survive the clear; each is created empty before start, alongside the names
     * that must go.
     */
    private static final String[] KEPT = {"acc", "uid", "dignore", "jingpind", "yingyind", "yingyongd", "youxid", "dns", "gb"};
    private static final String[] CLEARED = {"dalsaria_ad", "junk.txt", "old.apk", "music.temp"};

    @Test
    public void newVersionCodeClearsCacheButKeptNames() throws Exception {
        PrefsHelper.putString(app, "clear", "33");
        for (String n : KEPT) {
            assertTrue(new File(app.getCacheDir(), n).createNewFile());
        }
        for (String n : CLEARED) {
            assertTrue(new File(app.getCacheDir(), n).createNewFile());
        }
        // A downloading row for music.apk, whose file is not kept. After start the row must be
        // gone, and zero requests for music.apk shows it was not resumed.
        new DownloadApkDao(app).insertDownloadThreads("http://app.market.example/apk/music.apk", 102, "com.example.music", 2, false);

        start();
        for (String n : KEPT) {
            assertTrue(n, cacheFile(n).exists());
        }
        for (String n : CLEARED) {
            assertFalse(n, cacheFile(n).exists());
        }
        assertTrue(rows("com.example.music").isEmpty());
        assertEquals(0, server.server().gets("music.apk"));
        assertEquals("34", PrefsHelper.getString(app, "clear"));
    }
}
