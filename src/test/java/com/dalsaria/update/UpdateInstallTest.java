/*
 * Covers the optional update's download: the dialog's texts, a separate blankdoor self-update that
 * must not open an installer, and the progress bar during a slowed download. It also checks that
 * the installed file matches the served bytes and that the installer opens only once. The second
 * test makes the first three apk requests fail and checks the retry state, then retries once to
 * completion.
 */
package com.dalsaria.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.dalsaria.update.view.UpdateDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The optional update downloads and installs; a failing download offers 重试. */
public class UpdateInstallTest extends UpdateTestBase {

    @Test
    public void optionalUpdateDownloadsWithProgressThenOpensTheInstaller() throws Exception {
        // Slows serving so the progress bar can be caught strictly between 0 and 100.
        server.server().setSlow(APK, 20);
        final UpdateDialog d = dialog(check(false));
        assertEquals("1. 修复已知问题\n2. 下载更稳定", text(d, R.id.tv_content));
        assertEquals("版本：2.9.7", text(d, R.id.tv_version));
        assertEquals("大小：0.04MB", text(d, R.id.tv_size));
        assertEquals(View.VISIBLE, view(d, R.id.btn_gone).getVisibility());
        assertEquals(View.GONE, view(d, R.id.tv_ts).getVisibility());
        // the blankdoor self-update downloads beside the dialog, which leaves it alone
        server.server().setBlankdoor(PKG, 35);
        // Constructing this checker starts its own download. The test only waits until the server
        // has served that apk once.
        new com.dalsaria.blankdoor.UpdateChecker(host, "znds");
        waitFor("blankdoor download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.server().gets("zhuangjibibei-bd35.apk") == 1;
            }
        });
        settle(500);
        // Neither download has opened an installer at this point.
        assertTrue(startedWith(Intent.ACTION_VIEW).isEmpty());

        view(d, R.id.btn_left).performClick();
        // After 40 ms of settling, the progress bar has taken the place of both buttons.
        settle(40);
        assertEquals(View.VISIBLE, view(d, R.id.update_progress_bar).getVisibility());
        assertEquals(View.GONE, view(d, R.id.btn_left).getVisibility());
        assertEquals(View.GONE, view(d, R.id.btn_right).getVisibility());
        waitFor("progress", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int p = ((ProgressBar) view(d, R.id.update_progress_bar)).getProgress();
                return p > 0 && p < 100;
            }
        });

        assertArrayEquals(served(APK), Files.readAllBytes(installed().toPath()));
        Intent view = startedWith(Intent.ACTION_VIEW).get(0);
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals(View.GONE, view(d, R.id.update_progress_bar).getVisibility());
        // When the download completes, the bar hides and the left button shows 立即更新.
        assertEquals("立即更新", text(d, R.id.btn_left));
        settle(300);
        // After 300 ms more, there is still one installer intent and one apk request, so
        // completion was handled only once.
        assertEquals(1, startedWith(Intent.ACTION_VIEW).size());
        assertEquals(1, server.server().gets(APK));
    }

    @Test
    public void failedDownloadOffersRetryWhichCompletes() throws Exception {
        // With three failing requests, the server has counted 3 GETs when 重试 appears. So all three
        // failures fall within the first attempt.
        server.server().setFailFirst(APK, 3);
        final UpdateDialog d = dialog(check(false));
        view(d, R.id.btn_left).performClick();
        waitFor("重试", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "重试".equals(text(d, R.id.btn_left));
            }
        });
        assertEquals(3, server.server().gets(APK));
        assertEquals("更新失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(d, R.id.update_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, view(d, R.id.btn_left).getVisibility());
        assertTrue(view(d, R.id.btn_left).isFocused());
        assertTrue(view(d, R.id.btn_gone).isFocusable());
        assertTrue(startedWith(Intent.ACTION_VIEW).isEmpty());

        // The fourth GET is served normally, so one retry completes the file.
        view(d, R.id.btn_left).performClick();
        assertArrayEquals(served(APK), Files.readAllBytes(installed().toPath()));
        assertEquals(4, server.server().gets(APK));
    }
}
