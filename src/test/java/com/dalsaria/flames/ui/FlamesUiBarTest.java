/*
 * Drives the message bar view through one failed and then one successful message request against
 * the stub server. Both requests go through the same helper. The helper passes the manager's
 * result to the bar or records the error in a shared flag, then runs the main looper so the
 * callbacks land before the assertions.
 */
package com.dalsaria.flames.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dalsaria.flames.FlamesManager;
import com.dalsaria.flames.provider.bll.application.configuration.message.IFlamesMessageListener;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.tv.zhuangjibibei.screen.FocusMessageView;

import org.junit.Test;

/** The bar shows the newest message from the server, and stays hidden when the request fails. */
public class FlamesUiBarTest extends FlamesUiHarness {

    /**
     * This is a one-element array so the anonymous listener can set it. Once a failure is seen it
     * stays true, because nothing resets it.
     */
    private final boolean[] failed = new boolean[1];

    @Test
    public void barShowsNewestMessageAndStaysHiddenOnFailure() throws Exception {
        FocusMessageView bar = new FocusMessageView(app);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(false, bar.isFocusable());

        // Failing the host sends the first request to the error callback, so the bar keeps its
        // initial hidden state.
        server.server().failHost("api.example", true);
        request(bar);
        assertTrue(failed[0]);
        assertEquals(View.GONE, bar.getVisibility());

        server.server().failHost("api.example", false);
        request(bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        TextView item = (TextView) bar.getChildAt(0);
        assertEquals("新上架：健身课堂", item.getText().toString());
        // Index 1 is the second recorded request. The channel set in the harness must reach the
        // server as a query parameter.
        assertTrue(server.server().requests().get(1).contains("channel=test"));
    }

    private void request(final FocusMessageView bar) {
        FlamesManager.getInstance().getMessageDataList(new IFlamesMessageListener() {
            @Override
            public void onRequestAllMessage(ALLMessagePageData allMessagePageData) {
                bar.setMessageData(allMessagePageData);
            }

            @Override
            public void onRequestAllMessageError() {
                failed[0] = true;
            }
        });
        // Runs 100 ms of main-looper time, in 50 ms steps, so the response reaches the listener
        // before the caller asserts.
        idle(100);
    }
}
