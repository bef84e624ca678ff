package com.tv.zhuangjibibei;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.Callable;

/** The grid fills from the server, icons arrive, focus lands on the first tile. */
public class StartTest extends TvTest {

    @Test
    public void gridFillsWithIconsAndFocusOnFirstTile() throws Exception {
        start();
        assertTrue(tile(0).isShown());
        assertTrue(tile(0).isFocuzed());
        waitFor("icons", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cacheFile("movies").length() > 0 && cacheFile("cooking").length() > 0;
            }
        });
    }
}
