/*
 * Builds GET and POST requests from a parameter map. encode turns the map into a form-encoded
 * string; createGet appends it as a query and createPost sends it as the body. request makes the
 * call and maps the body onto the given class. Nothing runs until an Observable is subscribed, and
 * each subscription repeats the request. Failures, including any non-200 code and a null parse
 * result, reach the subscriber as errors.
 */
package com.dalsaria.flames.provider.http;

import android.content.Context;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

/**
 * Blocking HttpURLConnection requests as cold Observables; the body is parsed with Gson. Callers
 * choose the scheduler.
 */
public class UrlConnectionManager {

    /**
     * Adds channel and the app's package name to the caller's map, overwriting any values already
     * under those keys.
     */
    public static void initGetParams(Context context, String channel, Map<String, String> params) {
        params.put("channel", channel);
        params.put("package", context.getPackageName());
    }

    public static <T> Observable<T> createGet(final String url, final Map<String, String> params, final Class<T> clazz) {
        return Observable.fromCallable(new Callable<T>() {
            @Override
            public T call() throws Exception {
                String query = encode(params);
                // With no encodable params the url is used as it is, with no trailing "?". With
                // params, e.g. a=1 and b=x y, the result is url?a=1&b=x+y, in the map's iteration
                // order.
                return request(query.length() == 0 ? url : url + "?" + query, null, clazz);
            }
        });
    }

    public static <T> Observable<T> createPost(final String url, final Map<String, String> params, final Class<T> clazz) {
        return Observable.fromCallable(new Callable<T>() {
            @Override
            public T call() throws Exception {
                // encode never returns null, so request always takes the POST path here, even when
                // the body is empty.
                return request(url, encode(params), clazz);
            }
        });
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // An entry with a null value is skipped entirely, key included.
                if (e.getValue() == null) {
                    continue;
                }
                // The separator goes before every pair except the first.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    private static <T> T request(String url, String form, Class<T> clazz) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connect and read timeouts are fixed at 10 seconds each, whatever the caller wants.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // A non-null form switches the call to POST, and the form is written as the UTF-8 body
            // before the response code is read.
            if (form != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Only 200 counts as success; any other code, even another 2xx, ends in an IOException
            // that names the url.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            in.close();
            // Gson returns null for an empty body. That case becomes an IOException, since
            // fromCallable may not return null.
            T result = new Gson().fromJson(bytes.toString("UTF-8"), clazz);
            if (result == null) {
                throw new IOException("empty body for " + url);
            }
            return result;
        } finally {
            // disconnect runs on every path, including when an exception is thrown.
            conn.disconnect();
        }
    }
}
