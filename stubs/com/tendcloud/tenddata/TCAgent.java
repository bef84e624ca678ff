// Stand-in for the TalkingData analytics agent (com.tendcloud.tenddata): records page starts and logs time spent.
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TCAgent {
    private static final String TAG = "TCAgent";
    private static final Map<String, Long> pageStarts = new HashMap<String, Long>();

    public static void init(Context context) {
    }

    public static synchronized void onPageStart(Context context, String page) {
        pageStarts.put(page, System.currentTimeMillis());
    }

    /**
     * Logs time spent only; TalkingData's real agent reports it to its servers.
     */
    public static synchronized void onPageEnd(Context context, String page) {
        Long start = pageStarts.remove(page);
        if (start != null) {
            Log.i(TAG, page + ": " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
