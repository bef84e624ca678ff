/*
 * Callback hooks for one request: onPreExecute before enqueueing, then on the main thread
 * onResponse with the raw body, onSuccess or onError, and finally onPostExecute.
 */
package com.dalsaria.www.okhttp.callback;

import okhttp3.Call;
import okhttp3.Request;

public abstract class ResultCallback {

    /**
     * No-op callback used when a caller passes null.
     */
    public static ResultCallback CALLBACK_DEFAULT = new ResultCallback() {
        @Override
        public void onResponse(String result) {
        }

        @Override
        public void onError(Call call, Exception e) {
        }

        @Override
        public void onSuccess(Object result) {
        }
    };

    public void onPreExecute(Request request) {

    }
    public abstract void onResponse(String string);
    public void onPostExecute() {

    }
    public void inProgress(float progress) {

    }
    public abstract void onError(Call call, Exception e);
    public abstract void onSuccess(Object result);
}
