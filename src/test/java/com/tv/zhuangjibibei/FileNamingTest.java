package com.tv.zhuangjibibei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tv.zhuangjibibei.util.PackageUtils;

import org.junit.Test;

/** A download is saved under its URL's last segment; a URL without one gets a random .apk name. */
public class FileNamingTest {

    @Test
    public void apkFileNameIsLastUrlSegment() {
        assertEquals("movies.apk", PackageUtils.getApkFileName("http://app.market.example/apk/movies.apk"));
        assertEquals("kids.apk", PackageUtils.getApkFileName("http://app.store.example/apk/kids.apk"));
        String random = PackageUtils.getApkFileName("http://app.market.example/apk/");
        assertTrue(random, random.matches("[0-9a-f-]{36}\\.apk"));
        assertTrue(PackageUtils.getApkFileName(null).endsWith(".apk"));
    }
}
