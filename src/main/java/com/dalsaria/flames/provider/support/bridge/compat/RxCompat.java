/*
 * Scheduling helpers for Rx streams, meant for compose(). subscribeOnDb moves subscription work
 * onto the shared single-thread scheduler, and observableOnMain moves downstream delivery to the
 * Android main thread. Because Schedulers.single() is one shared thread, database jobs run one at
 * a time in the order they were submitted.
 */
package com.dalsaria.flames.provider.support.bridge.compat;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Database work runs on one single thread; results come back on the main thread.
 */
public class RxCompat {

    public static <T> ObservableTransformer<T, T> subscribeOnDb() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                return upstream.subscribeOn(getSchedulerOnDb());
            }
        };
    }

    public static <T> ObservableTransformer<T, T> observableOnMain() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                return upstream.observeOn(getSchedulerOnMain());
            }
        };
    }

    /**
     * Any other code that uses Schedulers.single() shares this thread, so a long task there delays
     * queued database work.
     */
    public static Scheduler getSchedulerOnDb() {
        return Schedulers.single();
    }

    public static Scheduler getSchedulerOnMain() {
        return AndroidSchedulers.mainThread();
    }
}
