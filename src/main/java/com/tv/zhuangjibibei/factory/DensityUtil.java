/*
 * Converts sizes for a TV layout between density units and screen pixels, reading the display
 * metrics from the application instance on every call. Most view helpers pass design-space values
 * through tv_px_ScreenWidth, which scales them by the ratio of the real screen width to
 * AppConfig.designWidth. They then set fresh LinearLayout or RelativeLayout params on the view,
 * replacing whatever it had before. The tv_zoomView variants instead change the params object the
 * view already has.
 */
package com.tv.zhuangjibibei.factory;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tv.zhuangjibibei.MyApplication;
import com.tv.zhuangjibibei.b.AppConfig;

public class DensityUtil {
	
	/**
	 * Reads the current display metrics, so the result follows orientation: width and height swap
	 * when the screen rotates.
	 */
	public static int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		dm = MyApplication.getInstance().getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public static int getScreenHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		dm = MyApplication.getInstance().getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	public static float getScaledDensity() {
		DisplayMetrics dm = new DisplayMetrics();
		dm = MyApplication.getInstance().getResources().getDisplayMetrics();
		return dm.scaledDensity;
	}
	
	/**
	 * Adding 0.5 before the int cast rounds to the nearest value for positive input; for example,
	 * 3 dp at density 1.5 gives 4.5 + 0.5, which is 5 px.
	 */
	public static int dip2px(float dpValue) {
		final float scale = MyApplication.getInstance().getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * Inverse of dip2px with the same rounding: 5 px at density 1.5 gives 3.33 + 0.5, which casts
	 * to 3 dp.
	 */
	public static int px2dip(float pxValue) {
		final float scale = MyApplication.getInstance().getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
	
	// 按屏幕短边相对1080缩放，再除以scaledDensity
	public static int scaleSize(int x) {
		// min(designWidth, designHeight) is always 1080, and the int division by it truncates before the float
		// division. For example, x = 30 on a 720-px short side gives 21600 / 1080 = 20, then 20 /
		// 1.5 = 13.
		return (int) (Math.min(getScreenWidth(), getScreenHeight()) * x
				/ Math.min(AppConfig.designWidth, AppConfig.designHeight) / getScaledDensity());
	}

	/**
	 * Width and height both use the screen-width ratio, so the view keeps its design aspect ratio.
	 * isLinearLayout must match the type of the parent, because the params class has to match it.
	 */
	public static void tv_zoom_screen(boolean isLinearLayout, View view,
			int width, int height) {

		if (isLinearLayout) {

			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					tv_px_ScreenWidth(width), tv_px_ScreenWidth(height));

			view.setLayoutParams(linearParams);

		} else {
			RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(
					tv_px_ScreenWidth(width), tv_px_ScreenWidth(height));

			view.setLayoutParams(linearParams);
		}
	}

	/**
	 * Unlike the four-argument form, this one uses width as given, so it must already be in pixels
	 * or be a LayoutParams constant such as MATCH_PARENT. Height and all four margins are scaled.
	 */
	public static void tv_zoom_screen(boolean isLinearLayout, View view,
			int left, int right, int top, int bottom, int height, int width,
			boolean isImgView) {

		if (isLinearLayout) {
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					width, tv_px_ScreenWidth(height));

			linearParams.leftMargin = tv_px_ScreenWidth(left);
			linearParams.topMargin = tv_px_ScreenWidth(top);
			linearParams.rightMargin = tv_px_ScreenWidth(right);
			linearParams.bottomMargin = tv_px_ScreenWidth(bottom);

			view.setLayoutParams(linearParams);
		} else {
			RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(
					width, tv_px_ScreenWidth(height));

			linearParams.leftMargin = tv_px_ScreenWidth(left);
			linearParams.topMargin = tv_px_ScreenWidth(top);
			linearParams.rightMargin = tv_px_ScreenWidth(right);
			linearParams.bottomMargin = tv_px_ScreenWidth(bottom);

			view.setLayoutParams(linearParams);
		}
	}

	/**
	 * Only the RelativeLayout branch applies the rule verb, because LinearLayout params carry no
	 * rules; for a linear parent, addRule is ignored.
	 */
	public static void tv_zoom_view_addRule(boolean isLinearLayout, View view,
			int left, int right, int top, int bottom, int width, int hight,
			int addRule) {

		if (isLinearLayout) {
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					tv_px_ScreenWidth(width), tv_px_ScreenWidth(hight));

			linearParams.leftMargin = tv_px_ScreenWidth(left);
			linearParams.topMargin = tv_px_ScreenWidth(top);
			linearParams.rightMargin = tv_px_ScreenWidth(right);
			linearParams.bottomMargin = tv_px_ScreenWidth(bottom);

			view.setLayoutParams(linearParams);
		} else {
			RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(
					tv_px_ScreenWidth(width), tv_px_ScreenWidth(hight));

			linearParams.leftMargin = tv_px_ScreenWidth(left);
			linearParams.topMargin = tv_px_ScreenWidth(top);
			linearParams.rightMargin = tv_px_ScreenWidth(right);
			linearParams.bottomMargin = tv_px_ScreenWidth(bottom);
			linearParams.addRule(addRule);

			view.setLayoutParams(linearParams);
		}
	}

	/**
	 * Same result as the nine-argument tv_zoom_screen: width stays raw, while height and margins
	 * are scaled.
	 */
	public static void tv_zoom_view_hight(boolean isLinearLayout, View view,
			int left, int right, int top, int bottom, int width, int hight) {

		if (isLinearLayout) {
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					width, tv_px_ScreenWidth(hight));

			linearParams.leftMargin = tv_px_ScreenWidth(left);
			linearParams.topMargin = tv_px_ScreenWidth(top);
			linearParams.rightMargin = tv_px_ScreenWidth(right);
			linearParams.bottomMargin = tv_px_ScreenWidth(bottom);

			view.setLayoutParams(linearParams);
		} else {
			RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(
					width, tv_px_ScreenWidth(hight));

			linearParams.leftMargin = tv_px_ScreenWidth(left);
			linearParams.topMargin = tv_px_ScreenWidth(top);
			linearParams.rightMargin = tv_px_ScreenWidth(right);
			linearParams.bottomMargin = tv_px_ScreenWidth(bottom);

			view.setLayoutParams(linearParams);
		}
	}

	public static void tv_zoom_view(boolean isLinearLayout, View view,
			int width, int hight) {

		if (isLinearLayout) {
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					tv_px_ScreenWidth(width), tv_px_ScreenWidth(hight));

			view.setLayoutParams(linearParams);
		} else {
			RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(
					tv_px_ScreenWidth(width), tv_px_ScreenWidth(hight));

			view.setLayoutParams(linearParams);
		}
	}

	/**
	 * Float division keeps the fraction until the final cast truncates it. A value equal to
	 * AppConfig.designWidth maps to the full screen width, and half of it maps to half. Heights go
	 * through this same width ratio.
	 */
	public static int tv_px_ScreenWidth(float fl) {
		return (int) (fl / AppConfig.designWidth * getScreenWidth());
	}

	/**
	 * Edits the view's existing params in place, so the type of the parent does not matter. A null
	 * view, or a view without params, is left untouched.
	 */
	public static void tv_zoomView(int width, int hight, View view) {

		if (view != null) {
			ViewGroup.LayoutParams params = view.getLayoutParams();

			if (params != null) {

				params.width = tv_px_ScreenWidth(width);
				params.height = tv_px_ScreenWidth(hight);
			}
		}
	}

	/**
	 * width * sw is int multiplication done before the float division, and the result is rounded.
	 * For example, width 100 on a 720-px short side gives 72000 / 640 = 112.5, which rounds to
	 * 113.
	 */
	public static int zoomWidth(int width) {

		int sw = Math.min(DensityUtil.getScreenWidth(),
				DensityUtil.getScreenHeight());
		return Math.round(width * sw / 640f);
	}

	/**
	 * Scales against the full screen height rather than the short side, and truncates. For
	 * example, 24 on a 1080-px-tall screen gives 25920 / 240 = 108.
	 */
	public static int zoomHeight(int height) {

		int sh = DensityUtil.getScreenHeight();
		return (int) (height * sh / 240f);
	}

	public static void tv_zoomView_H(int hight, View view) {

		if (view != null) {
			ViewGroup.LayoutParams params = view.getLayoutParams();

			if (params != null) {
				params.height = tv_px_ScreenWidth(hight);
			}
		}
	}

	public static void tv_zoomView_W(int width, View view) {

		if (view != null) {
			ViewGroup.LayoutParams params = view.getLayoutParams();

			if (params != null) {
				params.width = tv_px_ScreenWidth(width);
			}
		}
	}
}
