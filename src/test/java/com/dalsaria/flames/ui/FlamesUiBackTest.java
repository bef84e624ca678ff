/*
 * Opens the detail screen on the third loaded message and sends a Back press and release through
 * the harness. It then checks the result code the activity set and that the activity is finishing.
 */
package com.dalsaria.flames.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.dalsaria.flames.ui.detail.MessageDetailActivity;

import org.junit.Test;

/** Back leaves the detail screen with result code 6. */
public class FlamesUiBackTest extends FlamesUiHarness {

    @Test
    public void backReturnsResultSix() throws Exception {
        MessageDetailActivity detail = openDetail(loadMessages(), 2);
        key(detail, KeyEvent.KEYCODE_BACK);
        assertEquals(6, shadowOf(detail).getResultCode());
        assertTrue(detail.isFinishing());
    }
}
