package com.dalsaria.flames.provider.support.bridge.compat;

/**
 * Waits for completion only; items are ignored and errors logged.
 */
public abstract class RxCompatCompleteObserver<T> extends RxCompatObserver<T> {

    @Override
    public void onNextCompat(T t) {
    }

    @Override
    public abstract void onCompleteCompat();
}
