/*
 * Shows a prompt and two buttons tagged "m-1" and "m-2", which the home screen's key handler uses
 * as focus ids for reinstalling or updating and uninstalling the tile passed to setTile. setTile
 * relabels the first button to the update text when the tile has an update, otherwise to the
 * reinstall text, and then requests a redraw.
 */
package com.tv.zhuangjibibei.screen;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tv.zhuangjibibei.R;
import com.tv.zhuangjibibei.c.LayoutParamsUtils;
import com.tv.zhuangjibibei.c.ScreenUtils;

/**
 * Panel offering reinstall (or update) and uninstall for a tile.
 */
public class TileActionPanel extends RelativeLayout {

    /**
     * Kept as a field because setTile relabels it; the uninstall button never changes.
     */
    private TextButton reinstallButton;
    private AppTileView tile;

    public TileActionPanel(Context context) {
        super(context);
        setBackgroundResource(R.drawable.bj);


        TextView txtTitle = new TextView(context);
        txtTitle.setText("若当前版本无法正常使用\n    请点击   “重装”   按钮");
        txtTitle.setTextSize(ScreenUtils.scaleSize(34));
        txtTitle.setTextColor(0xffffffff);
        txtTitle.setLayoutParams(LayoutParamsUtils.createLayoutParams(134, 106,
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(txtTitle);


        reinstallButton = new TextButton(context);
        reinstallButton.setTag("m-1");
        reinstallButton.setBack("buton.png");
        reinstallButton.setFront("foucs.png");
        reinstallButton.setText("重装");
        reinstallButton.setTextSize(ScreenUtils.scaleSize(34));
        reinstallButton.add(this, 169, 238, 262, 100);


        TextButton uninstallButton = new TextButton(context);
        uninstallButton.setTag("m-2");
        uninstallButton.setBack("buton.png");
        uninstallButton.setFront("foucs.png");
        uninstallButton.setText("卸载");
        uninstallButton.setTextSize(ScreenUtils.scaleSize(34));
        uninstallButton.add(this, 169, 352, 262, 100);


    }

    public AppTileView getTile() {
        return tile;
    }

    /**
     * Must be called before the panel is shown, because the home screen's key handling reads
     * getTile for every button press.
     */
    public void setTile(AppTileView tile) {
        this.tile = tile;
        if (tile.isUpdateAvailable()) {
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
