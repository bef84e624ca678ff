/*
 * Shows a recommendation panel with two white text views at fixed design positions and a download
 * and a cancel button tagged "m-down" and "m-cancel". setTitle must come before setTile, because
 * setTile splits the stored title at its first newline and writes the two parts into the first two
 * children by index.
 */
package com.tv.zhuangjibibei.screen;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tv.zhuangjibibei.R;
import com.tv.zhuangjibibei.b.AppConfig;
import com.tv.zhuangjibibei.c.LayoutParamsUtils;
import com.tv.zhuangjibibei.util.ScreenSize;

public class RecommendDetailView extends RelativeLayout {
    private AppTileView tile;
    private String title;
	private TextButton downloadButton;
	private TextButton cancelButton;
	
	public RecommendDetailView(Context context) {
		super(context);
		super.setBackgroundResource(R.drawable.recommend_bg);
		
		{//the top text view.
			TextView name = new TextView(context);
			// setTextSize takes scaled units, so the pixel size from scaleSize is divided by the
			// display density.
			name.setTextSize(scaleSize(40) / context.getResources().getDisplayMetrics().density);
			name.setTextColor(0xFFFFFFFF);
			super.addView(name, LayoutParamsUtils.createDpLayoutParams(200, 120, LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT, false));
		}
		
		{//the bottom text view.
			TextView name = new TextView(context);
			name.setTextSize(scaleSize(40) / context.getResources().getDisplayMetrics().density);
			name.setTextColor(0xFFFFFFFF);
			super.addView(name, LayoutParamsUtils.createDpLayoutParams(200, 200, LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT, false));
		}
		
		{
		    // The buttons are added after both text views, so getChildAt(0) and getChildAt(1) stay
		    // the top and bottom text.
		    downloadButton = new TextButton(context);
	        downloadButton.setTag("m-down");
	        downloadButton.setBack("recommend_btn_download_nor.png");
	        downloadButton.setFront("recommend_btn_download_sel.png");
	        downloadButton.add(this, 112, 360,
	                240, 96);
		}
		
		{
	        cancelButton = new TextButton(context);
	        cancelButton.setTag("m-cancel");
	        cancelButton.setBack("recommend_btn_cancel_nor.png");
	        cancelButton.setFront("recommend_btn_cancel_sel.png");
	        cancelButton.add(this, 422, 360,
	                240, 96);
		}
	}
	
	public AppTileView getTile(){
		return tile;
	}
	
	public void setTile(AppTileView tile) {
        this.tile = tile;
        // The title must already be set and contain a newline; "A\nB" gives top text "A" and
        // bottom text "B".
        if(tile != null) {
            // the title holds two lines: top text and bottom text
            setTopText(title.substring(0, title.indexOf("\n")));
            setBottomText(title.substring(title.indexOf("\n")+1));
        }
    }
	
	public void setTitle(String title) {
        this.title = title;
    }
	
    private RecommendDetailView setTopText(String str) {
        TextView name = (TextView) (getChildAt(0));
        name.setText(str);

        return this;
    }

	
	private RecommendDetailView setBottomText(String str) {
        TextView name = (TextView) (getChildAt(1));
        name.setText(str);
       
        return this;
    }

	/**
	 * Scales a design size by the ratio of the shorter screen side to the shorter design side,
	 * multiplying before the integer division; with sides 1080 and 720, size 40 gives 60.
	 */
	private int scaleSize(int size) {
		return Math.min(ScreenSize.getMaxScreenSide(), ScreenSize.getMinScreenSide())*size
                / Math.min(AppConfig.designWidth, AppConfig.designHeight);
	}
}
