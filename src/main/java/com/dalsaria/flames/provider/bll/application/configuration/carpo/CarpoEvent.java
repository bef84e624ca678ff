/*
 * Immutable event naming a package, whether it was installed or updated, and the outcome.
 * FlamesManager's package receiver posts these with SUCCESS.
 */
package com.dalsaria.flames.provider.bll.application.configuration.carpo;

/**
 * An install or update of a package, posted on RxBus2.
 */
public class CarpoEvent {

    private String packageName;
    private EmCarpoEventType carpoEventType;
    private EmCarpoEventResultType carpoEventResultType;

    public CarpoEvent(String packageName, EmCarpoEventType carpoEventType, EmCarpoEventResultType carpoEventResultType) {
        // packageName is null when the broadcast carried no data uri.
        this.packageName = packageName;
        this.carpoEventType = carpoEventType;
        this.carpoEventResultType = carpoEventResultType;
    }

    public String getPackageName() {
        return packageName;
    }

    public EmCarpoEventType getCarpoEventType() {
        return carpoEventType;
    }

    public EmCarpoEventResultType getCarpoEventResultType() {
        return carpoEventResultType;
    }
}
