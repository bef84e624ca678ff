/*
 * Checked wrapper that carries a stream error as its cause.
 */
package com.dalsaria.flames.provider.support.bridge.compat.subscriber;

public class RxCompatException extends Exception {

    public RxCompatException(Throwable cause) {
        super(cause);
    }
}
