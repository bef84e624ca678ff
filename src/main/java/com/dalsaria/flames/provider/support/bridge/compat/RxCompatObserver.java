/*
 * Adapts Observer to the Compat callbacks. Subclasses must supply onSubscribeCompat and
 * onNextCompat, and completion is a no-op unless overridden. Every error is wrapped in
 * RxCompatException before it reaches onErrorCompat, whose default only logs it.
 */
package com.dalsaria.flames.provider.support.bridge.compat;

import com.dalsaria.flames.provider.dal.util.LogUtils;
import com.dalsaria.flames.provider.support.bridge.compat.subscriber.RxCompatException;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class RxCompatObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
        onSubscribeCompat(d);
    }

    @Override
    public void onNext(T t) {
        onNextCompat(t);
    }

    @Override
    public void onError(Throwable e) {
        onErrorCompat(new RxCompatException(e));
    }

    @Override
    public void onComplete() {
        onCompleteCompat();
    }

    public abstract void onSubscribeCompat(Disposable d);

    public abstract void onNextCompat(T t);

    public void onErrorCompat(RxCompatException e) {
        // The message is the wrapped cause's toString(), which is its class name plus its own
        // message.
        LogUtils.e("RxCompat", "onError " + e.getMessage());
    }

    public void onCompleteCompat() {
    }
}
