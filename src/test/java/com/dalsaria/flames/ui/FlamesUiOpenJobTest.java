package com.dalsaria.flames.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.ui.detail.MessageDetailActivity;
import com.tv.zhuangjibibei.MainActivity;
import com.tv.zhuangjibibei.b.AppConfig;
import com.tv.zhuangjibibei.screen.HomeLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.Callable;

/** Job 2: OK on the home screen's message bar opens the detail screen on the newest message. */
public class FlamesUiOpenJobTest extends FlamesUiHarness {

    @Test
    public void okOnBarOpensDetailOnNewestMessage() throws Exception {
        // MainActivity sets up its own cache folder
        AppConfig.cacheDir = null;
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View bar = ((HomeLayout) activity.getScreen()).findViewWithTag("s-10086");
        waitFor("bar and recommendation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bar.getVisibility() == View.VISIBLE
                        && server.server().requests().toString().contains("app_one.php");
            }
        });
        // the first tile takes the focus once the grid shows
        final long until = SystemClock.uptimeMillis() + 3500;
        waitFor("first tile focused", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SystemClock.uptimeMillis() > until;
            }
        });
        assertFalse(bar.hasFocus());

        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(bar.hasFocus());
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("3003", ((MessageData) started.getSerializableExtra("message")).getOpenid());
        assertEquals(3, ((List<?>) started.getSerializableExtra("messageList")).size());
    }
}
