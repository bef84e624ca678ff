/*
 * A ViewPager that drops every key event and sends touches straight to the current page's item.
 * Forwarding only happens when the adapter is set through setPagerAdapter. Otherwise touches get
 * normal ViewPager handling.
 */
package com.dalsaria.flames.ui.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalsaria.flames.ui.base.adapter.BaseViewPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Pager that handles no key events itself and forwards touch events to the current page view.
 */
public class FlaViewPager extends ViewPager {

    public FlaViewPager(Context context) {
        super(context);
        // FOCUS_AFTER_DESCENDANTS lets the pages take focus before the pager itself does.
        super.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public FlaViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning false means neither the pager nor its pages receive key events.
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The pager's own dispatch is skipped here, so its intercept and touch handling, including
        // swipe paging, do not run while an adapter is set.
        if (null != pagerAdapter)
            return pagerAdapter.getItem(super.getCurrentItem()).dispatchTouchEvent(ev);
        else
            return super.dispatchTouchEvent(ev);
    }

    private BaseViewPagerAdapter pagerAdapter;

    /**
     * Use this instead of setAdapter. setAdapter alone leaves pagerAdapter null, so touches are
     * not forwarded.
     */
    public void setPagerAdapter(BaseViewPagerAdapter pagerAdapter) {
        super.setAdapter(pagerAdapter);
        this.pagerAdapter = pagerAdapter;
    }
}
