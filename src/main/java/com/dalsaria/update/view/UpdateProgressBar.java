/*
 * Progress bar that paints its percentage as bold black text centred over the bar. setProgress
 * recomputes the text before passing the value on, and onDraw draws that text after the bar
 * itself.
 */
package com.dalsaria.update.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.tv.zhuangjibibei.c.ScreenUtils;

public class UpdateProgressBar extends ProgressBar {

    private TextPaint textPaint;
    private String progressText;

    public UpdateProgressBar(Context context) {
        super(context);
        initPaint();
    }

    public UpdateProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public UpdateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    @Override
    public synchronized void setProgress(int progress) {
        // The text is computed first so the redraw triggered by the new value shows the new
        // percentage.
        this.setText(progress);
        super.setProgress(progress);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect r = new Rect();
        textPaint.getTextBounds(this.progressText, 0, this.progressText.length(), r);
        // Centres the text's bounding box: a width of 568 with bounds centred at x 30 gives x =
        // 254, and y follows the same rule.
        int x = (getWidth() / 2) - r.centerX();
        int y = (getHeight() / 2) - r.centerY();
        canvas.drawText(this.progressText, x, y, textPaint);
    }

    private void initPaint() {
        textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(ScreenUtils.scaleSize(30));
        textPaint.setFakeBoldText(true);
        textPaint.setAntiAlias(true);
    }

    /**
     * Overrides the size set in initPaint.
     */
    public void setProgressTextSize(float size) {
        if (textPaint != null) {
            textPaint.setTextSize(size);
        }
    }

    private void setText(int progress) {
        // Scales to the bar's max: with max 200, progress 50 gives "25%"; with max 100 the value
        // shows unchanged.
        int i = (progress * 100) / this.getMax();
        this.progressText = String.valueOf(i) + "%";
    }
}
