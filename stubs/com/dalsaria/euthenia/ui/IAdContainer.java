// Stand-in for the ad SDK's ad container (com.dalsaria.euthenia), which no registry serves.
package com.dalsaria.euthenia.ui;

import com.dalsaria.euthenia.manager.OnAdDisplayListener;

public interface IAdContainer {
    void setOnAdDisplayListener(OnAdDisplayListener listener);

    void open();

    void open(boolean showAd);
}
