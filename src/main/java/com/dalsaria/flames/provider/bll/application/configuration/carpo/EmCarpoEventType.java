/*
 * Tells a fresh install apart from an update of an existing package.
 */
package com.dalsaria.flames.provider.bll.application.configuration.carpo;

public enum EmCarpoEventType {
    INSTALL,
    UPDATE
}
