/*
 * Update mode 1 hides the skip button and shows the notice. Back finishes the dialog at once, and
 * after 200 ms of settling it also finishes the host and kills the process.
 */
package com.dalsaria.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.view.KeyEvent;
import android.view.View;

import com.dalsaria.update.view.UpdateDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/** A forced update has no skip button, shows the notice, and Back closes the app. */
public class UpdateForcedTest extends UpdateTestBase {

    @Test
    public void forcedUpdateHasNoSkipAndBackClosesTheApp() throws Exception {
        server.server().setUpdateBuild(PKG, 35, "1");
        UpdateDialog d = dialog(check(false));
        assertEquals(View.GONE, view(d, R.id.btn_gone).getVisibility());
        assertEquals(View.VISIBLE, view(d, R.id.tv_ts).getVisibility());
        assertEquals("更新至最新版才能使用", text(d, R.id.tv_ts));

        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(d.isFinishing());
        // Right after Back the host is not finishing yet; its close comes only once the looper has
        // settled.
        assertFalse(host.isFinishing());
        settle(200);
        assertTrue(host.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
