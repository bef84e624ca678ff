/*
 * A popup for one grid tile, with a hint line and two buttons tagged m-1 and m-2. Main opens it
 * through showMenu. Main's key handler moves between the tags and acts on getTile(): m-1 updates
 * or reinstalls, and m-2 uninstalls. setTile must run before the menu is used, because it stores
 * the tile and relabels m-1.
 */
package com.tv.zhuangjibibei.screen;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tv.zhuangjibibei.R;
import com.tv.zhuangjibibei.factory.DensityUtil;
import com.tv.zhuangjibibei.factory.Factory;

public class Menu extends RelativeLayout {

	private Tile tile;
	/**
	 * Kept so setTile can relabel it.
	 */
	private TextButton reinstallButton;
	public Menu(Context context) {
		super(context);
		super.setBackgroundResource(R.drawable.bj);
      TextView tx=new TextView(context);
      tx.setText("若当前版本无法正常使用\n    请点击   “重装”   按钮");
      tx.setTextSize(DensityUtil.scaleSize(34));
      tx.setTextColor(0xffffffff);
      tx.setLayoutParams(Factory.createRelativeLayoutParams(134, 106, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      addView(tx);

		reinstallButton = new TextButton(context);
		reinstallButton.setTag("m-1");
      reinstallButton.setBack("buton.png");
		reinstallButton.setFront("foucs.png");
		reinstallButton.setText("重装");
      reinstallButton.setTextSize(DensityUtil.scaleSize(34));
		reinstallButton.add(this, 169, 238, 262, 100);

		TextButton b = new TextButton(context);
		b.setTag("m-2");
      b.setBack("buton.png");
		b.setFront("foucs.png");
		b.setText("卸载");
      b.setTextSize(DensityUtil.scaleSize(34));
		b.add(this, 169, 352, 262, 100);
	}

	public Tile getTile() {
		return tile;
	}

	/**
	 * The m-1 label follows isUpdate, showing "更新" when an update is pending and "重装" otherwise.
	 * Main's OK handler checks the same isUpdate to pick update or reinstall. postInvalidate
	 * schedules the redraw and may be called off the UI thread.
	 */
	public void setTile(Tile t) {
		tile = t;
		if (t.isUpdate()) {
         reinstallButton.setBack("buton.png");
         reinstallButton.setFront("foucs.png");
			reinstallButton.setText("更新");
		} else {
         reinstallButton.setBack("buton.png");
         reinstallButton.setFront("foucs.png");
			reinstallButton.setText("重装");
		}
		reinstallButton.postInvalidate();
	}
}
