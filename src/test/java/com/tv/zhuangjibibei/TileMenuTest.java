/*
 * Drives the tile action menu with remote keys on three installed packages. It checks the menu
 * label, the focus tags, the panel's visibility, the uninstall intents the app starts and the
 * download rows that appear. The test plays the system's side of an uninstall itself, deleting the
 * package and broadcasting PACKAGE_REMOVED before it expects the reinstall download.
 */
package com.tv.zhuangjibibei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.tv.zhuangjibibei.screen.TextButton;

import org.junit.Test;

import java.util.concurrent.Callable;

/** Menu on an installed tile: 重装 uninstalls then downloads again, 更新 downloads, 卸载 uninstalls, back closes. */
public class TileMenuTest extends TvTest {

    private String label() {
        // The first menu button's text depends on the tile: 重装 for movies, 更新 for music.
        return ((TextButton) home().findViewWithTag("m-1")).getText();
    }

    private void downloading(final String pkg) throws Exception {
        waitFor(pkg + " download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any row for the package shows that its download has started.
                return !rows(pkg).isEmpty();
            }
        });
    }

    @Test
    public void tileMenuReinstallsUpdatesUninstallsAndCloses() throws Exception {
        install("com.example.movies", 13);
        install("com.example.music", 6);
        install("com.example.weather", 21);
        start();
        View panel = field(home(), "tileActionPanel");

        key(KeyEvent.KEYCODE_MENU, "m-1");
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("重装", label());
        key(KeyEvent.KEYCODE_DPAD_DOWN, "m-2");
        // Back closes the panel from either button and returns focus to the tile that opened it.
        key(KeyEvent.KEYCODE_BACK, "ap-0");
        assertEquals(View.INVISIBLE, panel.getVisibility());

        key(KeyEvent.KEYCODE_MENU, "m-1");
        key(KeyEvent.KEYCODE_DPAD_CENTER, "ap-0");
        // Only the intent is checked here. The delete and the broadcast that follow are what the
        // app then reacts to by downloading again.
        assertNotNull(startedWith(Intent.ACTION_DELETE, "package:com.example.movies"));
        pm().deletePackage("com.example.movies");
        broadcastPackage(Intent.ACTION_PACKAGE_REMOVED, "com.example.movies");
        downloading("com.example.movies");

        key(KeyEvent.KEYCODE_DPAD_RIGHT, "ap-1");
        key(KeyEvent.KEYCODE_MENU, "m-1");
        assertEquals("更新", label());
        key(KeyEvent.KEYCODE_DPAD_CENTER, "ap-1");
        downloading("com.example.music");
        // An update must download without first asking to uninstall.
        assertNull(startedWith(Intent.ACTION_DELETE, "package:com.example.music"));

        key(KeyEvent.KEYCODE_DPAD_RIGHT, "ap-2");
        key(KeyEvent.KEYCODE_MENU, "m-1");
        key(KeyEvent.KEYCODE_DPAD_DOWN, "m-2");
        key(KeyEvent.KEYCODE_DPAD_CENTER, "ap-2");
        assertNotNull(startedWith(Intent.ACTION_DELETE, "package:com.example.weather"));
    }
}
