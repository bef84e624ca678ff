package com.tv.zhuangjibibei.screen;

import android.view.View;

/**
 * A screen gives its root view and key handler and shows messages, status and download progress.
 */
public interface ScreenHost {

    View getView();

    KeyHandler getKeyHandler();

    void showMessage(String text);

    void showStatus(String text, int duration);
    
    void showProgress(String name, int progress);
}
