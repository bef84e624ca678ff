/*
 * Runs the update check against the stub update server in four cases: no newer build, the skip
 * button and how a skipped code is remembered, a rejected app key, and an unknown update mode.
 * Each case asserts on what the check returns, which is null when no dialog is offered. Two cases
 * also look at the requests the server recorded.
 */
package com.dalsaria.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.dalsaria.update.bean.UpdateInfo;
import com.dalsaria.update.view.UpdateDialog;

import org.junit.Test;

/** No newer version, skip (optional updates only); and the check's rules. */
public class UpdateCheckTest extends UpdateTestBase {

    @Test
    public void noNewerVersionShowsNoDialog() throws Exception {
        // The server's build code equals the versionCode 34 sent in the request, so nothing is
        // offered.
        server.server().setUpdateBuild(PKG, 34, "0");
        assertNull(check(false));
        assertTrue(server.server().requests().contains(
                "GET update.example/api/check?appkey=YOUR_UPDATE_APP_KEY&packagename=com.tv.zhuangjibibei&versionCode=34&channel=znds"));
    }

    @Test
    public void skipStoresTheCodeAndOnlyAManualCheckShowsItAgain() throws Exception {
        UpdateDialog d = dialog(check(false));
        view(d, R.id.btn_gone).performClick();
        assertTrue(d.isFinishing());
        // Skipping stores the offered code 35, comma-prefixed, under skip in the isSkip
        // preferences.
        assertEquals(",35", app.getSharedPreferences("isSkip", Context.MODE_PRIVATE).getString("skip", null));
        assertNull(check(false));
        // A manual check ignores the stored skip. After that, switching the server's mode to 1
        // makes even an automatic check offer code 35 again.
        assertNotNull(check(true));
        server.server().setUpdateBuild(PKG, 35, "1");
        assertNotNull(check(false));
    }

    @Test
    public void aRefusedCheckShowsNothing() throws Exception {
        // An app key the server refuses gives no dialog, and the server logs the refusal.
        assertNull(check("K", false));
        assertTrue(server.server().requests().toString().contains("bad appkey"));
    }

    @Test
    public void anUnknownModeIsOptional() throws Exception {
        server.server().setUpdateBuild(PKG, 35, "2");
        UpdateDialog d = dialog(check(false));
        assertEquals("2", ((UpdateInfo) d.getIntent().getSerializableExtra("apkMessage")).getUpdateMdl());
        assertEquals(View.VISIBLE, view(d, R.id.btn_gone).getVisibility());
        assertEquals(View.GONE, view(d, R.id.tv_ts).getVisibility());
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(200);
        assertTrue(d.isFinishing());
        // Back closes only the dialog; the host activity stays open.
        assertFalse(host.isFinishing());
    }
}
