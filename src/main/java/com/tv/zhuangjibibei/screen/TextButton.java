/*
 * A TextView that paints its own look. onDraw stretches a bitmap from ImageCache across the whole
 * view, using the front image while focused and the back image otherwise, then centres a white
 * label or, if there is no label, an icon. focusChanged stores the state and invalidates so the
 * other bitmap is drawn. A touch-down acts like an OK press on the remote: it moves MainActivity's
 * focus to this button's tag and calls ok() on the current screen's key handler.
 */
package com.tv.zhuangjibibei.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tv.zhuangjibibei.MainActivity;
import com.tv.zhuangjibibei.cache.ImageCache;
import com.tv.zhuangjibibei.c.LayoutParamsUtils;
import com.tv.zhuangjibibei.util.ScreenSize;

public class TextButton extends TextView implements Focus {
	private Rect dst = new Rect();
	protected PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,
			Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private boolean focuzed;
	private String back;
	private String front;
	private boolean enable = true;
	private String text;
	private String icon;
	private int dw;
	private int dh;
	private Paint paint = new Paint();

	public TextButton(Context context) {
		super(context);
		paint.setAntiAlias(true);
		// Returns true for every touch event, so this view consumes them all; only ACTION_DOWN
		// does anything. The tag must be a String.
		super.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					MainActivity.getInstance().setFocus((String) getTag());
					MainActivity.getInstance().getScreen().getKeyHandler()
							.ok();
				}
				return true;
			}
		});
	}

	@Override
	public void focusChanged(boolean focus) {
		focuzed = focus;
		super.invalidate();
	}

	public void setBack(String back) {
		this.back = back;
	}

	public void setFront(String front) {
		this.front = front;
	}

	@Override
	protected void onDraw(Canvas c) {
		// TextView's own drawing runs first, so the bitmaps and the label paint over it. dst is
		// reused across frames rather than allocated on each draw.
		super.onDraw(c);
		c.setDrawFilter(pfd);

		dst.left = 0;
		dst.top = 0;
		dst.right = super.getWidth();
		dst.bottom = super.getHeight();
		Bitmap img;
		if (focuzed) {
			img = ImageCache.load(front);
			if (img != null)
				c.drawBitmap(img, null, dst, null);
		} else {
			img = ImageCache.load(back);
			if (img != null)
				c.drawBitmap(img, null, dst, null);
		}

		if (text != null) {
			// Text size is 30% of the height, so a height of 100 gives 30. Placing the baseline at
			// half the height plus (|ascent| - |descent|) / 2 centres the glyph box vertically.
			paint.setTextSize(super.getHeight() * 0.3f);
			paint.setColor(Color.WHITE);
			int w1 = (int) paint.measureText(text);
			int h1 = (int) (Math.abs(paint.ascent()) + Math.abs(paint.descent()));
			c.drawText(text, (super.getWidth() - w1) / 2, super.getHeight() / 2
					+ (Math.abs(paint.ascent()) - Math.abs(paint.descent()))
					/ 2, paint);
		} else if (icon != null) {
			// dw and dh are design sizes scaled through ScreenSize. The leftover space is split
			// evenly so the icon sits in the centre.
			int w1 = (super.getWidth() - ScreenSize.scaleWidth(dw)) / 2;
			int h1 = (super.getHeight() - ScreenSize.scaleHeight(dh)) / 2;
			dst.left = w1;
			dst.top = h1;
			dst.right = dst.left + ScreenSize.scaleWidth(dw);
			dst.bottom = dst.top + ScreenSize.scaleHeight(dh);
			img = ImageCache.load(icon);
			if (img != null)
				c.drawBitmap(img, null, dst, null);

		}
	}

	public void add(RelativeLayout rl, int x, int y, int w, int h) {
		RelativeLayout.LayoutParams params = LayoutParamsUtils
				.createLayoutParams(x, y, w, h);
		rl.addView(this, params);
	}

	/**
	 * Hands add to the UI thread, so this can be called from any thread. When called from another
	 * thread, the view is attached after this returns.
	 */
	public void postAdd(final RelativeLayout rl, final int x, final int y,
			final int w, final int h) {
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextButton.this.add(rl, x, y, w, h);
			}
		});
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/**
	 * @return the focuzed
	 */
	public boolean isFocuzed() {
		return focuzed;
	}

	public String getText() {
		return text;
	}

	/**
	 * A String argument picks this overload, which only stores the label for onDraw. TextView's
	 * own text stays unset, so the label is drawn here rather than by TextView.
	 */
	public void setText(String text) {
		this.text = text;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon, int dw, int dh) {
		this.icon = icon;
		this.dw = dw;
		this.dh = dh;
	}
}
