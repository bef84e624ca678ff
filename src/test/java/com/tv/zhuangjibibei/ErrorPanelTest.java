/*
 * Covers three reloads through the error panel. With no active network, no list request is made
 * and a click only shows a toast. With both list hosts failing, one request goes to each host and
 * the panel stays up over an empty grid. With the main host back, a click loads the 10 tiles and
 * hides the panel.
 */
package com.tv.zhuangjibibei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** No network or both hosts failing show the error panel; a click on it reloads the list. */
public class ErrorPanelTest extends TvTest {

    /**
     * Counts list requests to any host, so main and backup attempts add up.
     */
    private int listRequests() {
        int n = 0;
        for (String r : server.server().requests()) {
            n += r.contains("/api/app.php") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void errorPanelShowsAndClickReloads() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so the second phase can restore it.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        open();
        final View panel = field(home(), "errorPanel");
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(0, listRequests());
        touch(panel, 10, 10);
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(wifi);
        server.server().failHost("apps.example", true);
        server.server().failHost("backup.example", true);
        touch(panel, 10, 10);
        waitFor("both hosts failed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two requests in all, since the first phase made none: one to each failing host.
                return listRequests() == 2 && panel.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(0, tileCount());

        server.server().failHost("apps.example", false);
        touch(panel, 10, 10);
        waitFor("grid", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tileCount() == 10 && "ap-0".equals(cur());
            }
        });
        assertFalse(panel.getVisibility() == View.VISIBLE);
    }
}
