/*
 * Calls clearCache(false) after start, on files created only then, and checks that dalsaria_ad and
 * gb survive while GB, Dalsaria_x and gb.png are removed.
 */
package com.tv.zhuangjibibei;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** ClearCache(false) keeps "dalsaria" names as well as the kept names; names match case-sensitively. */
public class CacheKeepTest extends TvTest {

    @Test
    public void clearCacheKeepsDalsariaNamesWhenAsked() throws Exception {
        start();
        // GB and Dalsaria_x check case sensitivity; gb.png shows that a kept name must match
        // whole, not as a prefix.
        for (String n : new String[] {"dalsaria_ad", "gb", "GB", "Dalsaria_x", "gb.png"}) {
            assertTrue(cacheFile(n).createNewFile());
        }
        activity.clearCache(false);
        assertTrue(cacheFile("dalsaria_ad").exists() && cacheFile("gb").exists());
        assertFalse(cacheFile("GB").exists() || cacheFile("Dalsaria_x").exists() || cacheFile("gb.png").exists());
    }
}
