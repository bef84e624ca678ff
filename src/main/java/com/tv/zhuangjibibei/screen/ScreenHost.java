package com.tv.zhuangjibibei.screen;

import android.view.View;

/**
 * A screen gives its root view and key handler and shows download start, progress and end.
 */
public interface ScreenHost {

    View getView();

    KeyHandler getKeyHandler();

    void onEnd(String packName);

    void showProgress(String packName, int progress);
    
    void showStart(String packName, int fileSize);
}
