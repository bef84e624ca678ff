package com.tv.zhuangjibibei.c;

import android.util.DisplayMetrics;

import com.tv.zhuangjibibei.MyApplication;
import com.tv.zhuangjibibei.b.AppConfig;

public class ScreenUtils {

    public static int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        dm = MyApplication.getInstance().getResources()
                .getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        dm = MyApplication.getInstance().getResources()
                .getDisplayMetrics();
        return dm.heightPixels;
    }

    public static float getScaledDensity() {
        DisplayMetrics dm = new DisplayMetrics();
        dm = MyApplication.getInstance().getResources()
                .getDisplayMetrics();
        return dm.scaledDensity;
    }

    public static int scaleSize(int size) {
        return (int) (size * Math.min(getScreenWidth(), getScreenHeight())
                / Math.min(AppConfig.designWidth, AppConfig.designHeight)/ getScaledDensity());
    }
}
