package com.tv.zhuangjibibei.c;

import android.util.DisplayMetrics;

import com.tv.zhuangjibibei.MyApplication;

public class ScreenUtils {

    public static int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        dm = MyApplication.getInstance().getResources()
                .getDisplayMetrics();
        int width = dm.widthPixels;

        return width;
    }

    public static int getScreenHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        dm = MyApplication.getInstance().getResources()
                .getDisplayMetrics();
        int height = dm.heightPixels;

        return height;
    }

    public static float getScaledDensity() {
        DisplayMetrics dm = new DisplayMetrics();
        dm = MyApplication.getInstance().getResources()
                .getDisplayMetrics();
        float density = dm.scaledDensity;

        return density;
    }

    public static int scaleSize(int size) {
        int ret = (int) (size * Math.min(getScreenWidth(), getScreenHeight())
                / Math.min(1920, 1080)/ getScaledDensity());

        return ret;
    }
}
