/*
 * Uses the recommend dialog offered for com.example.games. Left and right move focus between the
 * buttons tagged m-down and m-cancel, and OK on m-cancel hides the dialog and returns focus to
 * ap-0. After finishing and launching again, the install dialog stays hidden and focus stays on
 * the first tile.
 */
package com.tv.zhuangjibibei;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

/** Left/right switch the dialog's buttons, 取消 closes it, and the next start does not offer the app again. */
public class RecommendOnceTest extends TvTest {

    @Test
    public void cancelClosesAndDialogShowsOncePerAppId() throws Exception {
        server.server().setRecommend("com.example.games");
        launch();
        ViewGroup dialog = RecommendTest.dialog(this);
        key(KeyEvent.KEYCODE_DPAD_RIGHT, "m-cancel");
        key(KeyEvent.KEYCODE_DPAD_LEFT, "m-down");
        key(KeyEvent.KEYCODE_DPAD_RIGHT, "m-cancel");
        key(KeyEvent.KEYCODE_DPAD_CENTER, "ap-0");
        assertEquals(View.INVISIBLE, dialog.getVisibility());

        activity.finish();
        launch();
        settle();
        // Checked after settle, so a dialog shown late would still be caught.
        assertEquals(View.INVISIBLE, ((View) field(home(), "installDialog")).getVisibility());
        assertEquals("ap-0", cur());
    }
}
