package com.tv.zhuangjibibei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import java.util.concurrent.Callable;

/** A tap on a tile selects it and runs it; a drag does not; a tap on 取消 closes the dialog. */
public class TouchTest extends TvTest {

    @Test
    public void tapSelectsTileAndDragDoesNot() throws Exception {
        server.server().setRecommend("com.example.games");
        launch();
        View dialog = RecommendTest.dialog(this);
        touch(home().findViewWithTag("m-cancel"), 10, 10);
        assertEquals(View.INVISIBLE, dialog.getVisibility());
        assertEquals("ap-0", cur());

        touch(tile(1), 10, 40);
        assertEquals("ap-0", cur());
        assertTrue(rows("com.example.music").isEmpty());

        touch(tile(2), 10, 14);
        assertEquals("ap-2", cur());
        waitFor("weather download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !rows("com.example.weather").isEmpty();
            }
        });
    }
}
