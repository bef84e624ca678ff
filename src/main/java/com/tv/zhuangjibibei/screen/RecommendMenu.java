/*
 * Builds a prompt panel over a background image, with two white text lines at the top and a
 * download button and a cancel button below them. The caller sets a title made of two lines split
 * by a newline, then sets a tile. Setting the tile puts the first line in the top text and the
 * rest in the bottom text.
 */
package com.tv.zhuangjibibei.screen;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tv.zhuangjibibei.R;
import com.tv.zhuangjibibei.config.Config;
import com.tv.zhuangjibibei.factory.Factory;
import com.tv.zhuangjibibei.util.Axis;

public class RecommendMenu extends RelativeLayout {

	private String title;

	private Tile tile;

	public RecommendMenu(Context ctx) {
		super(ctx);
		super.setBackgroundResource(R.drawable.recommend_bg);
		TextView t1 = new TextView(ctx);
		// scale returns pixels, but setTextSize reads sp, so dividing by density gives about that
		// many pixels at the default font scale.
		t1.setTextSize(this.scale(40) / ctx.getResources().getDisplayMetrics().density);
		t1.setTextColor(Color.WHITE);
		// Order of adding matters: this view becomes child 0 and the next becomes child 1, which
		// setTopText and setBottomText look up by index.
		super.addView(t1, Factory.createRelativeLayoutParams(200, 120, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, false));

		TextView t2 = new TextView(ctx);
		t2.setTextSize(this.scale(40) / ctx.getResources().getDisplayMetrics().density);
		t2.setTextColor(Color.WHITE);
		super.addView(t2, Factory.createRelativeLayoutParams(200, 200, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, false));

		TextButton fb1 = new TextButton(ctx);
		fb1.setTag("m-down");
		fb1.setBack("recommend_btn_download_nor.png");
		fb1.setFront("recommend_btn_download_sel.png");
		fb1.add(this, 112, 360, 240, 96);
		this.downloadButton = fb1;

		TextButton fb2 = new TextButton(ctx);
		fb2.setTag("m-cancel");
		fb2.setBack("recommend_btn_cancel_nor.png");
		fb2.setFront("recommend_btn_cancel_sel.png");
		fb2.add(this, 422, 360, 240, 96);
		this.cancelButton = fb2;
	}

	public Tile getTile() {
		return tile;
	}

	/**
	 * setTitle must come first, with text that holds a newline; "A\nB" puts A on top and B below.
	 * A null tile leaves the texts unchanged.
	 */
	public void setTile(Tile tile) {
		this.tile = tile;
		if (this.tile != null) {
			setTopText(this.title.substring(0, this.title.indexOf("\n")));
			setBottomText(this.title.substring(this.title.indexOf("\n") + 1));
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	private RecommendMenu setTopText(String s) {
		TextView t1 = (TextView) getChildAt(0);
		t1.setText(s);
		return this;
	}

	private RecommendMenu setBottomText(String s) {
		TextView t2 = (TextView) getChildAt(1);
		t2.setText(s);
		return this;
	}

	/**
	 * Scales a design length by the ratio of the screen's shorter side to the configured shorter
	 * side. For example, 40 with sides 1080 and 720 gives 60; multiplying before dividing keeps
	 * integer precision.
	 */
	private int scale(int x) {
		return Math.min(Axis.getWidth(), Axis.getHeight()) * x / Math.min(Config.width, Config.height);
	}

	private TextButton downloadButton;

	private TextButton cancelButton;

}
