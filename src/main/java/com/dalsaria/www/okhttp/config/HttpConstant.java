/*
 * Method codes compared by RequestAsyn, and the client's timeouts in seconds.
 */
package com.dalsaria.www.okhttp.config;

public final class HttpConstant {

    public interface Type {
        int POST = 0x2001;
        int GET = 0x2002;
    }

    public static final int CONNECT_TIMEOUT = 20;//秒
    public static final int READ_TIMEOUT = 20;//秒
}
