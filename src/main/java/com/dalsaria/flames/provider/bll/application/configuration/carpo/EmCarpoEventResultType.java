/*
 * Possible outcomes of an install or update; the package receiver posts only SUCCESS.
 */
package com.dalsaria.flames.provider.bll.application.configuration.carpo;

public enum EmCarpoEventResultType {
    WAITING,
    START,
    CANCEL,
    FAILURE,
    SUCCESS
}
