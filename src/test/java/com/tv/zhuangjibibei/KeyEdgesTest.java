/*
 * Presses keys at each edge of a 10-tile grid with the main list host failing, and checks where
 * focus stays or moves. With six tiles a row, the first row holds ap-0 to ap-5 and the second
 * holds ap-6 to ap-9.
 */
package com.tv.zhuangjibibei;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;

/** KeyHandler moves stop at the grid's edges and wrap across rows (10 tiles, 6 a row, no message bar). */
public class KeyEdgesTest extends TvTest {

    /**
     * Presses the key, waits 300 ms, and requires focus to still be on tag.
     */
    private void stays(int code, String tag) {
        key(code);
        idle(300);
        assertEquals(tag, cur());
    }

    @Test
    public void movesStopAtGridEdges() throws Exception {
        server.server().failHost("api.example", true);
        start();
        stays(KeyEvent.KEYCODE_DPAD_LEFT, "ap-0");
        stays(KeyEvent.KEYCODE_DPAD_UP, "ap-0");
        for (int i = 1; i <= 4; i++) {
            key(KeyEvent.KEYCODE_DPAD_RIGHT, "ap-" + i);
        }
        // Down from ap-4 stays, since ap-10 does not exist.
        stays(KeyEvent.KEYCODE_DPAD_DOWN, "ap-4");
        key(KeyEvent.KEYCODE_DPAD_LEFT, "ap-3");
        // Down from ap-3 reaches ap-9, six tiles further on.
        key(KeyEvent.KEYCODE_DPAD_DOWN, "ap-9");
        stays(KeyEvent.KEYCODE_DPAD_RIGHT, "ap-9");
        stays(KeyEvent.KEYCODE_DPAD_DOWN, "ap-9");
        // Walks left to ap-5, so left from ap-6, the second row's first tile, wraps to the end of
        // the first row; right then brings focus back to ap-6.
        for (int i = 8; i >= 5; i--) {
            key(KeyEvent.KEYCODE_DPAD_LEFT, "ap-" + i);
        }
        key(KeyEvent.KEYCODE_DPAD_RIGHT, "ap-6");
    }
}
