/*
 * Overlay with a previous arrow and a next arrow that forward taps to the detail viewer; the
 * overlay can be shown, hidden, or hidden after a delay. timerHide restarts one shared countdown,
 * so only the last call within the window takes effect.
 */
package com.dalsaria.flames.ui.detail.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsaria.flames.ui.detail.MessageDetailContract;

/**
 * Left and right arrows over the pager. They hide themselves a few seconds after the last page
 * change.
 */
public class LastAndNextView extends RelativeLayout {

    /**
     * Milliseconds from the last timerHide call until the arrows hide.
     */
    private static final long HIDE_DELAY = 3000;

    private MessageDetailContract.IMessageDetailViewer listener;

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public LastAndNextView(Context context) {
        super(context);
        init(context);
    }

    public LastAndNextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The left arrow reports previous and the right arrow reports next; both sit vertically
        // centred.
        addArrow(context, "<", ALIGN_PARENT_LEFT, false);
        addArrow(context, ">", ALIGN_PARENT_RIGHT, true);
    }

    private void addArrow(Context context, String text, int rule, final boolean next) {
        TextView arrow = new TextView(context);
        arrow.setText(text);
        // This size is in scaled pixels, while setPadding below takes raw pixels.
        arrow.setTextSize(60);
        arrow.setTextColor(Color.WHITE);
        arrow.setBackgroundColor(0x66000000);
        arrow.setGravity(Gravity.CENTER);
        arrow.setPadding(30, 20, 30, 20);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(rule);
        params.addRule(CENTER_VERTICAL);
        addView(arrow, params);
        arrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before setListener are ignored.
                if (listener == null) {
                    return;
                }
                if (next) {
                    listener.onNextClick(v);
                } else {
                    listener.onLastClick(v);
                }
            }
        });
        // Keys page through the activity; the arrows are for touch only.
        arrow.setFocusable(false);
    }

    public void setListener(MessageDetailContract.IMessageDetailViewer listener) {
        this.listener = listener;
    }

    public void show() {
        // Does not cancel a pending timerHide, which will still hide the arrows when it fires.
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void timerHide() {
        // Removing first restarts the countdown instead of queuing a second hide: calls at 0 ms
        // and 2000 ms hide the arrows once, at 5000 ms.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, HIDE_DELAY);
    }
}
