/*
 * Wraps one filtered bus stream together with the Disposable of its subscriber, which
 * RxBus2.unregister disposes.
 */
package com.dalsaria.flames.provider.support.rxbus;

import com.dalsaria.flames.provider.support.bridge.compat.RxCompatObserver;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;

/**
 * One registration on RxBus2. Its RestrictedSubscriber keeps the Disposable here, so unregister
 * can end it.
 */
public class RxBusSubscription<T> {

    private final Observable<T> observable;
    private Disposable disposable;

    RxBusSubscription(Observable<T> observable) {
        this.observable = observable;
    }

    public Observable<T> subscribeOn(Scheduler scheduler) {
        return observable.subscribeOn(scheduler);
    }

    void dispose() {
        // Before any RestrictedSubscriber has subscribed this is a no-op, and after several have
        // subscribed only the most recent Disposable is held.
        if (disposable != null) {
            disposable.dispose();
        }
    }

    public abstract class RestrictedSubscriber<E> extends RxCompatObserver<E> {

        public RestrictedSubscriber(int ignored) {
        }

        @Override
        public void onSubscribeCompat(Disposable d) {
            // Writes into the enclosing subscription, so create the subscriber from the same
            // subscription that unregister will later be given.
            disposable = d;
        }
    }
}
