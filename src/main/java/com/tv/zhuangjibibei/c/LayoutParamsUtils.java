package com.tv.zhuangjibibei.c;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tv.zhuangjibibei.util.ScreenSize;

public class LayoutParamsUtils {
    public static RelativeLayout.LayoutParams createLayoutParams(int leftMargin, int topMargin,
                                                                 int width, int height) {
        return createScaledLayoutParams(leftMargin, topMargin,
                width, height, 0f, 0f);
    }

    // A width or height of FILL_PARENT yields WRAP_CONTENT and vice versa.
    public static RelativeLayout.LayoutParams createScaledLayoutParams(int leftMargin, int topMargin,
                                                                  int width, int height, float widthScale, float heightScale) {
        RelativeLayout.LayoutParams params = null;
        int x;
        int y;
        int w;
        int h;
        x = ScreenSize.scaleWidthWithRatio(leftMargin, widthScale);
        y = ScreenSize.scaleHeightWithRatio(topMargin, heightScale);
        w = width == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.FILL_PARENT
                : (width == ViewGroup.LayoutParams.FILL_PARENT ? ViewGroup.LayoutParams.WRAP_CONTENT
                : ScreenSize.scaleWidthWithRatio(width, widthScale));
        h = height == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.FILL_PARENT
                : (height == ViewGroup.LayoutParams.FILL_PARENT ? ViewGroup.LayoutParams.WRAP_CONTENT
                : ScreenSize.scaleHeightWithRatio(height, heightScale));
        params = new RelativeLayout.LayoutParams(w, h);
        params.setMargins(x, y, 0, 0);
        return params;
    }

    public static RelativeLayout.LayoutParams createDpLayoutParams(int leftMargin, int topMargin, int width, int height, boolean minSide) {
        RelativeLayout.LayoutParams params = null;
        int x;
        int y;
        int w;
        int h;
        x = ScreenSize.scaleWidth(leftMargin);
        y = ScreenSize.scaleHeight(topMargin);
        w = width == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.FILL_PARENT
                : (width == ViewGroup.LayoutParams.FILL_PARENT ? ViewGroup.LayoutParams.WRAP_CONTENT
                : !minSide ? ScreenSize.scaleWidth(width) : ScreenSize
                .scaleMinSide(width));
        h = height == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.FILL_PARENT
                : (height == ViewGroup.LayoutParams.FILL_PARENT ? ViewGroup.LayoutParams.WRAP_CONTENT
                : !minSide ? ScreenSize.scaleHeight(height) : ScreenSize
                .scaleMinSide(height));
        params = new RelativeLayout.LayoutParams(w, h);
        params.setMargins(x, y, 0, 0);
        return params;
    }

    public static RelativeLayout.LayoutParams createRuleLayoutParams(int id, int leftMargin, int topMargin, int rules) {
        RelativeLayout.LayoutParams params = null;
        params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if ((rules & 0x1) == 0x1) {
            params.addRule(RelativeLayout.ALIGN_LEFT, id);
        }
        if ((rules & 0x2) == 0x2) {
            params.addRule(RelativeLayout.ALIGN_TOP, id);
        }
        if ((rules & 0x4) == 0x4) {
            params.addRule(RelativeLayout.ALIGN_RIGHT, id);
        }
        if ((rules & 0x8) == 0x8) {
            params.addRule(RelativeLayout.ALIGN_BOTTOM, id);
        }
        if ((rules & 0x10) == 0x10) {
            params.addRule(RelativeLayout.LEFT_OF, id);
        }
        if ((rules & 0x20) == 0x20) {
            params.addRule(RelativeLayout.ABOVE, id);
        }
        if ((rules & 0x40) == 0x40) {
            params.addRule(RelativeLayout.RIGHT_OF, id);
        }
        if ((rules & 0x80) == 0x80) {
            params.addRule(RelativeLayout.BELOW, id);
        }
        if ((rules & 0x100) == 0x100) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        if ((rules & 0x200) == 0x200) {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        params.setMargins(ScreenSize.scaleWidth(leftMargin), ScreenSize.scaleHeight(topMargin), 0, 0);
        return params;
    }
}
