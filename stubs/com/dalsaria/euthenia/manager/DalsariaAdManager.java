// Stand-in for the ad SDK's manager (com.dalsaria.euthenia): no splash ad, and an exit ad that never comes.
package com.dalsaria.euthenia.manager;

import android.app.Activity;
import android.content.Context;

import com.dalsaria.euthenia.ui.IAdContainer;

public class DalsariaAdManager {
    private static final DalsariaAdManager instance = new DalsariaAdManager();

    public static void init(Context context, String appId, String appKey) {
    }

    public static DalsariaAdManager getInstance() {
        return instance;
    }

    public IAdContainer createSplashAdContainer(Activity activity) {
        return null;
    }

    public IAdContainer createExitAdContainer(Activity activity) {
        return new IAdContainer() {
            private OnAdDisplayListener listener;

            @Override
            public void setOnAdDisplayListener(OnAdDisplayListener listener) {
                this.listener = listener;
            }

            @Override
            public void open() {
                open(true);
            }

            @Override
            public void open(boolean showAd) {
                if (listener != null) {
                    listener.onFailed(new IllegalStateException("no ad"));
                }
            }
        };
    }

    public boolean isExitOrSplashShowing() {
        return false;
    }
}
