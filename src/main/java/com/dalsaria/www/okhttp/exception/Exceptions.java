package com.dalsaria.www.okhttp.exception;

public class Exceptions {

    /**
     * Always throws an IllegalArgumentException with the formatted message.
     */
    public static void illegalArgument(String msg, Object... params) {
        throw new IllegalArgumentException(String.format(msg,params));

    }
}
