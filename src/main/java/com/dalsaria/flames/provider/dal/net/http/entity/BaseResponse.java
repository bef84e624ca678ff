/*
 * Common code and msg of a server reply; here only toString reads them.
 */
package com.dalsaria.flames.provider.dal.net.http.entity;

public class BaseResponse {

    private int code;
    private String msg;

    @Override
    public String toString() {
        return "BaseResponse{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
