/*
 * Shared throttle whose needToNotify returns true at most once per 100 ms across all callers.
 */
package com.dalsaria.flames.phrike.core;

public class TickTack {

    private long duration = 100;
    private static TickTack mInstance = null;
    private long mLastStamp;

    private TickTack() {

    }

    public synchronized static TickTack getInstance() {
        if (mInstance == null) {
            mInstance = new TickTack();
        }
        return mInstance;
    }

    /**
     * The first call passes because mLastStamp starts at 0; after a pass at 1000, a call at 1050
     * fails and one at 1100 passes.
     */
    public synchronized boolean needToNotify() {
        long current = System.currentTimeMillis();
        if ((current - mLastStamp) >= duration) {
            mLastStamp = current;
            return true;
        }
        return false;
    }


}
