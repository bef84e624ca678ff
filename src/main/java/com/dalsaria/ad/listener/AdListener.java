/*
 * Callbacks a splash ad reports to its host: opened, back pressed, closed, and errors with a code
 * and message.
 */
package com.dalsaria.ad.listener;

public interface AdListener {
    void onAdOpened();
    void onAdBackPressed();
    void onAdCloseed();
    void onAdError(int code,String msg);
}
