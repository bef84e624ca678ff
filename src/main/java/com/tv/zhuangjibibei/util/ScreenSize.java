package com.tv.zhuangjibibei.util;

import android.util.DisplayMetrics;

import com.tv.zhuangjibibei.MainActivity;
import com.tv.zhuangjibibei.b.AppConfig;

public class ScreenSize {
	private static int minScreenSide;
	private static int maxScreenSide;

	public static void initScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		MainActivity.getInstance().getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		maxScreenSide = Math.max(dm.heightPixels, dm.widthPixels);
		minScreenSide = Math.min(dm.heightPixels, dm.widthPixels);
		if (minScreenSide == 672)
			minScreenSide = 720;
	}

	public static int scaleWidth(int size) {
		return scaleWidthWithRatio(size, 0f);
	}

	public static int scaleHeight(int size) {
		return scaleHeightWithRatio(size, 0f);
	}

	public static int scaleWidthWithRatio(int size, float ratio) {
		return (int) (size * (maxScreenSide - maxScreenSide * ratio) / (AppConfig.designWidth - AppConfig.designWidth * ratio));
	}

	public static int scaleHeightWithRatio(int size, float ratio) {
		return (int) (size * (minScreenSide - minScreenSide * ratio) / (AppConfig.designHeight - AppConfig.designHeight * ratio));
	}

	public static int getMaxScreenSide() {
		return maxScreenSide;
	}

	public static int getMinScreenSide() {
		return minScreenSide;
	}

	public static int scaleMinSide(int size) {
		return Math.min(maxScreenSide, minScreenSide) * size / AppConfig.designWidth;
	}
}
