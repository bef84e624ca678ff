// Stand-in for the ad SDK's no-op ad display listener adapter (com.dalsaria.euthenia).
package com.dalsaria.euthenia.manager;

public class OnAdDisplayListenerAdapter implements OnAdDisplayListener {
    @Override
    public void onFetch() {
    }

    @Override
    public void onDisplaying() {
    }

    @Override
    public void onFailed(Throwable throwable) {
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onClosed() {
    }

    @Override
    public void onTerminated() {
    }

    @Override
    public void onSkipped() {
    }

    @Override
    public void onTriggered() {
    }
}
