/*
 * Message view that blocks all of its descendants from taking focus and stores the last value
 * passed to focusChanged, which isFocuzed then reports.
 */
package com.tv.zhuangjibibei.screen;

import android.content.Context;

import com.dalsaria.flames.ui.main.view.MainMessageView;

/**
 * MainMessageView that keeps focus off its child views.
 */
public class FocusMessageView extends MainMessageView implements Focus {

    private boolean focused;

    public FocusMessageView(Context context) {
        super(context);
        initFocusability();


    }


    public void initFocusability() {
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }





    @Override
    public void focusChanged(boolean focused) {
        this.focused = focused;

    }

    public boolean isFocuzed() {
        return focused;
    }

}
