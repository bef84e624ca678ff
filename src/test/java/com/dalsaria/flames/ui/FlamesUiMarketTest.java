/*
 * Installs a fake market package, opens the detail screen on the second message and presses OK. It
 * then checks the intent sent to the market and the stats event that was recorded. Next it edits
 * the cached message page to drop the market member. It checks that the same press on a fresh
 * screen shows an error toast instead.
 */
package com.dalsaria.flames.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.ui.detail.MessageDetailActivity;
import com.dalsaria.flames.ui.util.SPUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tv.zhuangjibibei.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** OK on a market message opens the market app's detail page with the message's link; a toast without a market. */
public class FlamesUiMarketTest extends FlamesUiHarness {

    @Test
    public void okOpensMarketDetailOrToasts() throws Exception {
        PackageInfo market = new PackageInfo();
        market.packageName = "com.dalvino";
        market.versionCode = 60;
        market.applicationInfo = new ApplicationInfo();
        market.applicationInfo.packageName = market.packageName;
        // Registers the market package with Robolectric's package manager, so the package counts
        // as installed.
        shadowOf(app.getPackageManager()).installPackage(market);

        List<MessageData> list = loadMessages();
        MessageDetailActivity detail = openDetail(list, 1);
        TextView button = field(field(detail, "messageDetailItemView"), "actionButton");
        assertEquals("查看详情", button.getText().toString());
        // The action button must hold focus when the screen opens, so the center key goes to it.
        assertTrue(button.isFocused());
        key(detail, KeyEvent.KEYCODE_DPAD_CENTER);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.dalvino.action.act.detail", intent.getAction());
        assertEquals("com.dalvino", intent.getPackage());
        assertEquals("https://api.example/2001", intent.getStringExtra("detail_url"));
        // The flags must be exactly single-top, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        assertTrue(server.server().events().toString(),
                server.server().events().toString().contains("msgid=3002 msgtype=4 package=com.tv.zhuangjibibei type=2"));

        // a list without the market app
        JsonObject page = new JsonParser().parse((String) SPUtils.get(app, "all_message", "")).getAsJsonObject();
        // Removes the dalviNo member from the cached page JSON kept under all_message and writes
        // the page back. The next openDetail builds a new screen over this edited cache.
        page.remove("dalviNo");
        SPUtils.put(app, "all_message", page.toString());
        MessageDetailActivity noMarket = openDetail(list, 1);
        key(noMarket, KeyEvent.KEYCODE_DPAD_CENTER);
        // The toast uses a custom view, so its text is read from that view's toast_text child.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals("跳转消息有误", toast.getText().toString());
    }
}
