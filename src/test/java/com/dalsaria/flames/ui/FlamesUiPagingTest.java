/*
 * Opens the detail screen on the middle of three messages and pages it with D-pad keys, the arrow
 * buttons and a touch swipe. After each move it checks both the pager index and the activity's
 * current message. The arrows show after paging and hide after a stretch of idle time. Finally it
 * caches a page holding one message and checks that the pager has one page and no arrows.
 */
package com.dalsaria.flames.ui;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.ui.detail.MessageDetailActivity;
import com.dalsaria.flames.ui.util.SPUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.List;

/** The detail pages left/right with wrap-around, by keys, arrows and swipes; one message shows no arrows. */
public class FlamesUiPagingTest extends FlamesUiHarness {

    @Test
    public void pagesWrapAroundAndArrowsHide() throws Exception {
        List<MessageData> list = loadMessages();
        MessageDetailActivity detail = openDetail(list, 1);
        ViewPager pager = field(detail, "viewPager");
        ViewGroup arrows = field(detail, "controlView");
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        key(detail, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertPage(detail, pager, 2);
        key(detail, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Right from the last page wraps to page 0, and left from page 0 wraps back to page 2.
        assertPage(detail, pager, 0);
        key(detail, KeyEvent.KEYCODE_DPAD_LEFT);
        assertPage(detail, pager, 2);
        assertEquals(View.VISIBLE, arrows.getVisibility());
        // After 3200 ms of main-looper time with no input, the arrows must be hidden.
        idle(3200);
        assertEquals(View.GONE, arrows.getVisibility());

        // Child 1 moves forward and child 0 moves back, as the pages show: 2 goes to 0, then 0
        // goes back to 2.
        arrows.getChildAt(1).performClick();
        idle(100);
        assertPage(detail, pager, 0);
        assertEquals(View.VISIBLE, arrows.getVisibility());
        arrows.getChildAt(0).performClick();
        idle(100);
        assertPage(detail, pager, 2);

        // finger from right to left: next page
        long t = SystemClock.uptimeMillis();
        // A 400-pixel drag to the left within 100 ms counts as a swipe to the next page, which
        // wraps from 2 to 0.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
        idle(100);
        assertPage(detail, pager, 0);

        // a single message: nothing to page to
        JsonObject page = new JsonParser().parse((String) SPUtils.get(app, "all_message", "")).getAsJsonObject();
        // Keeps only element 2 of the cached messageList, message 3001, and writes the trimmed
        // page back.
        JsonArray one = new JsonArray();
        one.add(page.getAsJsonArray("messageList").get(2));
        page.add("messageList", one);
        SPUtils.put(app, "all_message", page.toString());
        MessageDetailActivity single = openDetail(list, 2);
        assertEquals(1, ((ViewPager) field(single, "viewPager")).getAdapter().getCount());
        assertEquals(View.GONE, ((View) field(single, "controlView")).getVisibility());
    }

    private static void assertPage(MessageDetailActivity detail, ViewPager pager, int index) {
        assertEquals(index, pager.getCurrentItem());
        // Pages map to openids in reverse: index 0 is 3003, index 1 is 3002 and index 2 is 3001.
        assertEquals("300" + (3 - index), ((MessageData) field(detail, "sMessageData")).getOpenid());
    }
}
