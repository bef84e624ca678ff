/*
 * Robolectric tests for the recommendation dialog. The stub server is told which package to
 * recommend and the app is launched. The tests then check the dialog's texts, what the keys do to
 * focus and visibility, and whether download rows appear in the database. Other tests use the
 * shared dialog helper to wait until the dialog is up.
 */
package com.tv.zhuangjibibei;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tv.zhuangjibibei.util.PrefsHelper;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.Callable;

/** The recommended app's dialog shows, 立即下载 focuses its tile and downloads it. */
public class RecommendTest extends TvTest {

    /**
     * The dialog is read by reflection before waiting, so the same view object is polled each
     * time. It counts as shown only once it is visible and the key handler's current view is
     * tagged m-down.
     */
    static ViewGroup dialog(final TvTest t) throws Exception {
        final ViewGroup dialog = field(t.home(), "installDialog");
        waitFor("recommend dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog.getVisibility() == View.VISIBLE && "m-down".equals(t.cur());
            }
        });
        return dialog;
    }

    @Test
    public void downloadButtonFocusesAndDownloadsRecommendedTile() throws Exception {
        // Set before launch, because the launch makes the recommendation request (see settle).
        server.server().setRecommend("com.example.games");
        launch();
        ViewGroup dialog = dialog(this);
        assertEquals("游戏中心", ((TextView) dialog.getChildAt(0)).getText().toString());
        assertEquals("精选电视游戏 遥控器畅玩", ((TextView) dialog.getChildAt(1)).getText().toString());
        // By this point the launch has stored 104 in the app's preferences, under the recommended
        // package's name.
        assertEquals("104", PrefsHelper.getString(app, "com.example.games"));
        // Center on the dialog hides it and moves focus to tile ap-3. The download runs off the
        // main thread, so its rows are polled rather than checked at once.
        key(KeyEvent.KEYCODE_DPAD_CENTER, "ap-3");
        assertEquals(View.INVISIBLE, dialog.getVisibility());
        waitFor("games download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !rows("com.example.games").isEmpty();
            }
        });
    }

    @Test
    public void recommendationOfUnlistedAppShowsNoDialog() throws Exception {
        launch();
        // This calls the private parser directly with a package that is not in the grid. Idling
        // 2500 ms covers the 2 s delay before a dialog would show, and focus has to stay on the
        // first tile.
        ReflectionHelpers.callInstanceMethod(home(), "parseAppInfo", ClassParameter.from(String.class,
                "{\"title\":\"其他\\n应用\",\"appid\":\"999\",\"packname\":\"com.example.absent\"}"));
        idle(2500);
        assertEquals(View.INVISIBLE, ((View) field(home(), "installDialog")).getVisibility());
        assertEquals("ap-0", cur());
    }
}
