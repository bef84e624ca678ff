// Stand-in for the push service client (com.dalsaria.msg.push.core): does nothing.
package com.dalsaria.msg.push.core;

import android.app.Activity;
import android.content.Context;

public class PushManager {
    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    public void init(Context context, boolean debug) {
    }

    public void startDispatch(Activity activity) {
    }

    public void start(Activity activity) {
    }
}
