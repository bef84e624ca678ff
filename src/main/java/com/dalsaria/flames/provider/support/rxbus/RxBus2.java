/*
 * Process-wide event bus over one PublishSubject. post() pushes an event to whoever is subscribed
 * at that moment, and later subscribers get no replay.
 */
package com.dalsaria.flames.provider.support.rxbus;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Event bus; events reach the subscribers on the posting thread.
 */
public class RxBus2 {

    private static RxBus2 instance;

    /**
     * toSerialized() orders concurrent post() calls, so subscribers never see overlapping onNext
     * calls.
     */
    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    private RxBus2() {
    }

    public static synchronized RxBus2 get() {
        if (instance == null) {
            instance = new RxBus2();
        }
        return instance;
    }

    public <T> RxBusSubscription<T> register(Class<T> eventType) {
        // ofType matches by instanceof, so a subclass event also reaches a superclass
        // registration.
        return new RxBusSubscription<T>(bus.ofType(eventType));
    }

    public void unregister(Class<?> eventType, RxBusSubscription<?> subscription) {
        subscription.dispose();
    }

    public void post(Object event) {
        bus.onNext(event);
    }
}
