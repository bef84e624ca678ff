/*
 * Process-wide entry point that keeps one context and, through init, records the app id and
 * channel and starts the UI factory and the Admaster SDK with logging turned on.
 */
package com.dalsaria.ad;

import android.content.Context;

import com.admaster.sdk.api.AdmasterSdk;
import com.dalsaria.ad.ui.factory.UiFactory;

public class AdSystem {

    public Context context;
    private static AdSystem instance;

    private AdSystem(Context context) {
        this.context = context;
    }

    /**
     * Double-checked creation under the class lock: only the first caller's context is kept, and
     * contexts passed on later calls are ignored.
     */
    public static AdSystem getInstance(Context context) {
        if (instance == null) {
            synchronized (AdSystem.class) {
                if (instance == null) {
                    instance = new AdSystem(context);
                }
            }
        }
        return instance;
    }

    //用于传递申请的内容s
    public void init(String appId, String channel) {
        AdConfig.setAppId(appId);
        AdConfig.setChannel(channel);
        UiFactory.init(context);
        // 加上初始化AdmasterSdk
        AdmasterSdk.setLogState(true);
        AdmasterSdk.init(context, "");
    }
}
