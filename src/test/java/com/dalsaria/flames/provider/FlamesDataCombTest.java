/*
 * Tests how AppDownloadComb picks the label of a message's app button. When the package is not
 * installed, the label follows the download entry's status unless installing is set. When it is
 * installed, an installed version older than the comb's version code gives update, and an equal
 * one gives open whatever the download is doing. Each comb keeps its own entry, so two combs show
 * separate progress.
 */
package com.dalsaria.flames.provider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.dalsaria.blankdoor.downloader.entry.DownloadStatus;
import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.provider.bll.interactor.comb.appcomb.AppDownloadComb;
import com.dalsaria.flames.provider.bll.interactor.comb.appcomb.EmAppStatusType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A message's app button: install state first, then the download's status. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FlamesDataCombTest {

    private static final String PKG = "com.example.fitness";

    /**
     * Builds the same fitness download entry every time and changes only its status.
     */
    private static DownloadEntry entry(DownloadStatus status) {
        DownloadEntry entry = new DownloadEntry("3003", "健身课堂", PKG, "http://app.market.example/apk/fitness.apk",
                1000, null, "2.4.0", "", "", "", "106");
        entry.status = status;
        return entry;
    }

    @Test
    public void notInstalledFollowsDownloadUnlessInstalling() {
        // The second argument is compared with the installed version code: 8 against an installed
        // 7 gives update, and 7 against 7 gives open.
        AppDownloadComb comb = new AppDownloadComb(PKG, 8);
        assertEquals(AppDownloadComb.AppStatus.notInstalled, comb.appStatus);

        comb.setAppEntity(entry(DownloadStatus.idle));
        assertEquals(EmAppStatusType.DOWNLOAD_IDEL, comb.getEmAppStatusType());
        assertEquals("下载", comb.getAppStatusStr());

        DownloadEntry downloading = entry(DownloadStatus.downloading);
        downloading.progress = 42.5f;
        comb.setAppEntity(downloading);
        // A progress of 42.5 is shown with two decimals and a percent sign.
        assertEquals("42.50%", comb.getAppStatusStr());

        comb.setAppEntity(entry(DownloadStatus.paused));
        assertEquals("继续", comb.getAppStatusStr());

        comb.setAppEntity(entry(DownloadStatus.completed));
        assertEquals("安装", comb.getAppStatusStr());

        // Installing overrides the completed download's status type.
        comb.setInstalling(true);
        assertEquals(EmAppStatusType.INSTALLING, comb.getEmAppStatusType());
    }

    @Test
    public void eachDownloadShowsItsOwnProgress() {
        AppDownloadComb first = new AppDownloadComb(PKG, 8);
        AppDownloadComb second = new AppDownloadComb("com.example.news", 3);
        DownloadEntry a = entry(DownloadStatus.downloading);
        a.progress = 10f;
        first.setAppEntity(a);
        DownloadEntry b = entry(DownloadStatus.downloading);
        b.progress = 90f;
        second.setAppEntity(b);
        assertEquals("10.00%", first.getAppStatusStr());
        assertEquals("90.00%", second.getAppStatusStr());
    }

    @Test
    public void installedVersionGivesUpdateOrOpen() {
        PackageInfo fitness = new PackageInfo();
        fitness.packageName = PKG;
        fitness.versionCode = 7;
        fitness.applicationInfo = new ApplicationInfo();
        fitness.applicationInfo.packageName = PKG;
        // Registers version 7 with Robolectric's package manager so the combs see the package as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(fitness);

        AppDownloadComb older = new AppDownloadComb(PKG, 8);
        older.setAppEntity(entry(DownloadStatus.idle));
        assertEquals(AppDownloadComb.AppStatus.update, older.appStatus);
        assertEquals("更新", older.getAppStatusStr());

        AppDownloadComb current = new AppDownloadComb(PKG, 7);
        // Even a running download shows open, because the installed version already equals the
        // comb's.
        current.setAppEntity(entry(DownloadStatus.downloading));
        assertEquals(EmAppStatusType.INSTALLED_RUN, current.getEmAppStatusType());
        assertEquals("打开", current.getAppStatusStr());
    }
}
