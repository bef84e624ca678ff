/*
 * Builds the message panel in code and routes its button to the detail viewer. showTypeView
 * decides whether the button shows and whether a click opens details or downloads.
 * setAppDownStatus then labels the button from that decision, so it must come after showTypeView
 * for the same message. Icon, title and text are set independently.
 */
package com.dalsaria.flames.ui.detail.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsaria.flames.provider.bll.interactor.comb.appcomb.AppDownloadComb;
import com.dalsaria.flames.provider.dal.util.TextUtil;
import com.dalsaria.flames.ui.detail.MessageDetailContract;
import com.dalsaria.flames.ui.util.GlideUtil;
import com.tv.zhuangjibibei.c.ScreenUtils;
import com.tv.zhuangjibibei.util.ScreenSize;

/**
 * Panel of the shown message: icon, title, text and, for app ("7") and market ("4") messages, an
 * action button whose label follows the app's state.
 */
public class MessageDetailItemView extends RelativeLayout {

    private ImageView iconView;
    private TextView titleView;
    private TextView contentView;
    private TextView actionButton;
    private MessageDetailContract.IMessageDetailViewer listener;
    /**
     * Set only by showTypeView; true means the button opens details rather than downloading.
     */
    private boolean showDetail;

    public MessageDetailItemView(Context context) {
        super(context);
        init(context);
    }

    public MessageDetailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        iconView = new ImageView(context);
        // Generated ids let the title and text position themselves against the icon; the button
        // needs none because nothing is placed relative to it.
        iconView.setId(View.generateViewId());
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Both sides use the width scale, which keeps the icon square.
        addView(iconView, new LayoutParams(ScreenSize.scaleWidth(120), ScreenSize.scaleWidth(120)));

        titleView = new TextView(context);
        titleView.setId(View.generateViewId());
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(ScreenUtils.scaleSize(36));
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Only a horizontal rule is set, so the title sits level with the icon's top.
        titleParams.addRule(RIGHT_OF, iconView.getId());
        titleParams.leftMargin = ScreenSize.scaleWidth(20);
        addView(titleView, titleParams);

        contentView = new TextView(context);
        contentView.setId(View.generateViewId());
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(ScreenUtils.scaleSize(26));
        LayoutParams contentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The text starts below the icon at the left edge, not under the title.
        contentParams.addRule(BELOW, iconView.getId());
        contentParams.topMargin = ScreenSize.scaleHeight(10);
        addView(contentView, contentParams);

        actionButton = new TextView(context);
        actionButton.setTextColor(Color.WHITE);
        actionButton.setTextSize(ScreenUtils.scaleSize(30));
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setBackgroundColor(0xff2a7ad5);
        actionButton.setPadding(ScreenSize.scaleWidth(30), ScreenSize.scaleHeight(10), ScreenSize.scaleWidth(30), ScreenSize.scaleHeight(10));
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(BELOW, contentView.getId());
        buttonParams.topMargin = ScreenSize.scaleHeight(20);
        addView(actionButton, buttonParams);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                if (showDetail) {
                    listener.onDetailClick();
                } else {
                    listener.onDownloadClick();
                }
            }
        });
        // Focusable so key navigation can reach it; showTypeView requests focus when the button
        // appears.
        actionButton.setFocusable(true);
        // Hidden until showTypeView sees an app or market type.
        actionButton.setVisibility(GONE);
    }

    public void setListener(MessageDetailContract.IMessageDetailViewer listener) {
        this.listener = listener;
    }

    /**
     * Only app and market messages get the button; a market message whose market is installed
     * opens its detail page instead of downloading.
     */
    public void showTypeView(String type, AppDownloadComb comb) {
        if (TextUtil.isEquals("7", type) || TextUtil.isEquals("4", type)) {
            // For example, type "7" with an installed comb gives false, so the click downloads,
            // and type "4" with a null comb also gives false.
            showDetail = TextUtil.isEquals("4", type) && comb != null
                    && comb.appStatus == AppDownloadComb.AppStatus.installed;
            actionButton.setVisibility(VISIBLE);
            // Moves focus to the button each time an actionable message is shown.
            actionButton.requestFocus();
        } else {
            // Reset so that a hidden button never carries a stale detail mode.
            showDetail = false;
            actionButton.setVisibility(GONE);
        }
    }

    public void setIcon(String url) {
        // Passing -1 tells GlideUtil to load without a placeholder.
        GlideUtil.getInstance().glideLoad(getContext(), url, iconView, -1);
    }

    public void setContentTitle(String title) {
        titleView.setText(title);
    }

    public void setContentTxt(String txt) {
        contentView.setText(txt);
    }

    public void setAppDownStatus(String type, AppDownloadComb comb) {
        // Nothing changes while the button is hidden or when there is no comb, so calling this
        // before showTypeView has no effect.
        if (actionButton.getVisibility() != VISIBLE || comb == null) {
            return;
        }
        // The label follows the mode chosen by the last showTypeView call, not the comb passed
        // here.
        actionButton.setText(showDetail ? "查看详情" : comb.getAppStatusStr());
    }
}
