/*
 * A horizontal bar that takes its background resources from setters and repaints them on every
 * focus change or left/right key press. While the bar is focused, either the message item or the
 * centre item is highlighted, as tracked by centerSelected, which resets to the message item
 * whenever focus changes. The message list from setMessageData is kept for the click handler.
 */
package com.dalsaria.flames.ui.main.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.dal.util.collection.CollectionUtil;
import com.dalsaria.flames.ui.detail.MessageDetailActivity;
import com.tv.zhuangjibibei.c.ScreenUtils;
import com.tv.zhuangjibibei.util.ScreenSize;

import java.util.List;

/**
 * Message bar of the home screen: the newest message's title and an optional message-center item.
 * Hidden until messages arrive; OK or a tap opens the detail screen on the newest message.
 */
public class MainMessageView extends LinearLayout {

    private TextView messageItem;
    private TextView centerItem;
    /**
     * Background resource ids; 0 means unset and leaves the item's current background in place.
     */
    private int messageFocus;
    private int messageNormal;
    private int centerFocus;
    private int centerNormal;
    private boolean isShowCenter;
    /**
     * True while the centre item is the highlighted one; meaningful only when the centre item is
     * shown.
     */
    private boolean centerSelected;
    private List<MessageData> messageList;

    public MainMessageView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setVisibility(GONE);

        messageItem = createItem(context);
        messageItem.setGravity(Gravity.CENTER_VERTICAL);
        addView(messageItem, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        centerItem = createItem(context);
        centerItem.setGravity(Gravity.CENTER);
        centerItem.setText("消息中心");
        centerItem.setVisibility(GONE);
        addView(centerItem, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CollectionUtil.isEmpty(messageList)) {
                    // Passes the whole list along with its first entry; with no stored list the
                    // click does nothing.
                    MessageDetailActivity.startMessageDetailActivity(getContext(), messageList.get(0), messageList);
                }
            }
        });
        // Clickable views are focusable by default; the bar takes focus only when HomeLayout moves
        // it up from the grid.
        setFocusable(false);
    }

    private TextView createItem(Context context) {
        TextView item = new TextView(context);
        item.setSingleLine(true);
        item.setEllipsize(TextUtils.TruncateAt.END);
        item.setTextColor(Color.WHITE);
        item.setTextSize(ScreenUtils.scaleSize(30));
        return item;
    }

    public void setMessageFocus(int messageFocus) {
        this.messageFocus = messageFocus;
        // Each setter repaints, so the resources can be set in any order, before or after focus.
        refreshItems();
    }

    public void setMessageNormal(int messageNormal) {
        this.messageNormal = messageNormal;
        refreshItems();
    }

    public void setMessageWidth(int width) {
        // Layout params exist here because the constructor added the item with explicit params.
        messageItem.getLayoutParams().width = ScreenSize.scaleWidth(width);
        messageItem.requestLayout();
    }

    public void setIsShowCenter(boolean isShowCenter) {
        this.isShowCenter = isShowCenter;
        // Hiding the centre item also stops onKeyDown from consuming left and right.
        centerItem.setVisibility(isShowCenter ? VISIBLE : GONE);
    }

    public void setCenterFocus(int centerFocus) {
        this.centerFocus = centerFocus;
        refreshItems();
    }

    public void setCenterNormal(int centerNormal) {
        this.centerNormal = centerNormal;
        refreshItems();
    }

    public void setCenterWidth(int width) {
        centerItem.getLayoutParams().width = ScreenSize.scaleWidth(width);
        centerItem.requestLayout();
    }

    public void setItemLeftMargin(int margin) {
        // Applied as padding: the existing right padding is kept and top and bottom become 0. For
        // example, setItemLeftMargin(20) gives a left padding of scaleWidth(20).
        messageItem.setPadding(ScreenSize.scaleWidth(margin), 0, messageItem.getPaddingRight(), 0);
    }

    public void setItemRightMargin(int margin) {
        messageItem.setPadding(messageItem.getPaddingLeft(), 0, ScreenSize.scaleWidth(margin), 0);
    }

    public void setMessageData(ALLMessagePageData data) {
        if (data == null || CollectionUtil.isEmpty(data.getMessageList())) {
            // Clearing the list makes later clicks do nothing.
            messageList = null;
            setVisibility(GONE);
            return;
        }
        messageList = data.getMessageList();
        // Only the first message's title is shown, and the bar becomes visible here.
        messageItem.setText(messageList.get(0).getTitle());
        setVisibility(VISIBLE);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Each gain or loss of focus starts from the message item.
        centerSelected = false;
        refreshItems();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isShowCenter && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // Right selects the centre item and left selects the message item, and repeated
            // presses stay put. The key is consumed, so focus cannot leave sideways.
            centerSelected = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
            refreshItems();
            return true;
        }
        // Without the centre item, keys go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    private void refreshItems() {
        boolean focused = isFocused();
        // When unfocused, both items show their normal resources; when focused, exactly one shows
        // its focus resource.
        setItemBackground(messageItem, focused && !centerSelected ? messageFocus : messageNormal);
        setItemBackground(centerItem, focused && centerSelected ? centerFocus : centerNormal);
    }

    private void setItemBackground(TextView item, int res) {
        // Skips unset resources rather than clearing the background.
        if (res != 0) {
            item.setBackgroundResource(res);
        }
    }
}
