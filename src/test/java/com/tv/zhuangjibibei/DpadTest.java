/*
 * Walks focus over the home grid with D-pad keys. The tags show six tiles a row, so down from ap-1
 * lands on ap-7. After up from the top row, the message bar tagged s-10086 must become visible
 * before focus can move onto it.
 */
package com.tv.zhuangjibibei;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;

import java.util.concurrent.Callable;

/** The D-pad moves focus over the grid; up from the top row reaches the message bar, down returns. */
public class DpadTest extends TvTest {

    @Test
    public void dpadMovesFocusAndReachesMessageBar() throws Exception {
        start();
        key(KeyEvent.KEYCODE_DPAD_RIGHT, "ap-1");
        key(KeyEvent.KEYCODE_DPAD_DOWN, "ap-7");
        key(KeyEvent.KEYCODE_DPAD_LEFT, "ap-6");
        key(KeyEvent.KEYCODE_DPAD_UP, "ap-0");
        waitFor("message bar", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home().findViewWithTag("s-10086").getVisibility() == View.VISIBLE;
            }
        });
        key(KeyEvent.KEYCODE_DPAD_UP, "s-10086");
        // From the message bar, up, left and right all leave focus where it is.
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("s-10086", cur());
        key(KeyEvent.KEYCODE_DPAD_DOWN, "ap-0");
    }
}
