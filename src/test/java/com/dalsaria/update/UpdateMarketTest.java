/*
 * Drives the update dialog's right-hand button in two situations. With the market package absent,
 * the click downloads and installs the market apk, and the detail screen opens only after a
 * package-added broadcast. With the package present, the detail screen opens at once. Both tests
 * rely on UpdateTestBase for the update check, for building the dialog and for capturing started
 * intents.
 */
package com.dalsaria.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.dalsaria.update.view.UpdateDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.List;

/** The market button downloads and installs the market app when it is missing, then opens its detail. */
public class UpdateMarketTest extends UpdateTestBase {
    /**
     * Value the detail intent must carry in its "url" extra; it ends with the package that the
     * update check is run for.
     */
    static final String DETAIL_URL = "http://update.example/detail/com.tv.zhuangjibibei";

    @Test
    public void missingMarketIsInstalledThenItsDetailOpens() throws Exception {
        UpdateDialog d = dialog(check(false));
        view(d, R.id.btn_right).performClick();
        assertEquals("正在下载示例商店", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(served("market.apk"), Files.readAllBytes(installed().toPath()));
        assertEquals("前往示例商店更新", text(d, R.id.btn_right));
        // No detail intent yet: while the market package is missing, opening its detail is
        // deferred.
        assertTrue(startedWith(DETAIL).isEmpty());

        install("com.dalvino");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.dalvino")));
        // Idles the looper so the receiver of the added-package broadcast can start the detail
        // intent.
        settle(100);
        List<Intent> details = startedWith(DETAIL);
        assertEquals(1, details.size());
        assertEquals("com.dalvino", details.get(0).getPackage());
        assertEquals(DETAIL_URL, details.get(0).getStringExtra("url"));
        // The update apk itself is never fetched on this path.
        assertEquals(0, server.server().gets(APK));
    }

    @Test
    public void presentMarketOpensItsDetailAtOnce() throws Exception {
        install("com.dalvino");
        UpdateDialog d = dialog(check(false));
        view(d, R.id.btn_right).performClick();
        List<Intent> details = startedWith(DETAIL);
        assertEquals(1, details.size());
        assertEquals("com.dalvino", details.get(0).getPackage());
        assertEquals(DETAIL_URL, details.get(0).getStringExtra("url"));
        assertEquals("DBUpdate", details.get(0).getStringExtra("transfer"));
        settle(200);
        // Background work gets time to run first, so a market download started late would still be
        // counted here.
        assertEquals(0, server.server().gets("market.apk"));
    }
}
