/*
 * Runs asynchronous GET and POST requests over one shared OkHttpClient and hands results back on
 * the main thread. A call enters through RequestAsyn, getAsyn or postAsyn and goes to GetDelegate
 * or PostDelegate, which shape the url and params. It then reaches deliveryResultForGet or
 * deliveryResultForPost, which build and enqueue the request. A network failure, an exception
 * while reading, or an HTML body sends it to OnDealWithGetFail or OnDealWithPostFail, which retry
 * on the host-replaced URL with a raised attempt count. Results and final failures reach the
 * ResultCallback through a main-looper Handler, and requests can be cancelled by tag.
 */
package com.dalsaria.www.okhttp.manager;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.dalsaria.www.okhttp.Utils.OkhttpUtils;
import com.dalsaria.www.okhttp.callback.ResultCallback;
import com.dalsaria.www.okhttp.config.HttpConstant;
import com.dalsaria.www.okhttp.config.Urls;
import com.dalsaria.www.okhttp.parser.BaseParser;

import java.io.IOException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class OkHttpClientManager {

    /**
     * Last retry URL set by OnDealWithGetFail; the POST path leaves it alone.
     */
    public static String newUrls;
    /**
     * Volatile so the double-checked lock in getInstance never hands out a half-built instance.
     */
    private static volatile OkHttpClientManager mInstance;
    private OkHttpClient mOkHttpClient;
    private static final String TAG = "OkHttpClientManager";
    /**
     * Handler on the main looper; every callback after onPreExecute is posted through it.
     */
    private Handler mDelivery;
    private GetDelegate mGetDelegate = new GetDelegate(this);
    private PostDelegate mPostDelegate = new PostDelegate(this);

    /**
     * Double-checked locking: only the first caller builds the instance, and later callers skip
     * the lock.
     */
    public static OkHttpClientManager getInstance() {
        if (mInstance == null) {
            synchronized (OkHttpClientManager.class) {
                if (mInstance == null) {
                    mInstance = new OkHttpClientManager();
                }
            }
        }
        return mInstance;
    }

    private OkHttpClientManager() {
        // Applies HttpConstant's twenty-second read and connect timeouts; the hostname verifier
        // logs each host and then defers to the platform's default verifier for the answer.
        mOkHttpClient = new OkHttpClient().newBuilder()
                .readTimeout(HttpConstant.READ_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(HttpConstant.CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        Log.e("tt", "hostname:" + s);
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                    }
                })
                .build();

        // Bound to the main looper so callbacks run on the UI thread, whichever thread enqueued or
        // answered the call.
        mDelivery = new Handler(Looper.getMainLooper());
    }

    public static OkHttpClient getClinet() {
        return getInstance().client();
    }

    public OkHttpClient client() {
        return mOkHttpClient;
    }

    public GetDelegate getGetDelegate() {
        return mGetDelegate;
    }

    public PostDelegate getPostDelegate() {
        return mPostDelegate;
    }

    /**
     * Chooses by HttpConstant.Type; any other code sends nothing and calls no callback.
     */
    public static void RequestAsyn(int requestMehtod, String url, Map params, ResultCallback callback,
                                   BaseParser parser, Object tag) {
        if (requestMehtod == HttpConstant.Type.GET) {
            getAsyn(url, params, callback, parser, tag);
        } else if (requestMehtod == HttpConstant.Type.POST) {
            postAsyn(url, params, callback, parser, tag);
        }

    }

    /**
     * get请求 带指定tag
     */
    public static void getAsyn(String url, Map params, ResultCallback callback, BaseParser parser, Object tag) {
        getInstance().getGetDelegate().getAsyn(url, params, callback, parser, tag);
    }

    /**
     * post请求 带指定tag
     */
    public static void postAsyn(String url, Map params, ResultCallback callback, BaseParser parser, Object tag) {
        getInstance().getPostDelegate().postAsyn(url, params, callback, parser, tag);
    }

    /**
     * Looks up a content type from the file name, falling back to application/octet-stream when
     * the name is not known.
     */
    private String guessMimeType(String path) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String contentTypeFor = fileNameMap.getContentTypeFor(path);
        if (contentTypeFor == null) {
            contentTypeFor = "application/octet-stream";
        }
        return contentTypeFor;
    }

    /**
     * Sends one GET attempt; times is the attempt number, 1 on the first call, and is passed to
     * the failure handler to decide whether to retry.
     */
    final void deliveryResultForGet(ResultCallback callback, final String url,
                                    Object tag, final BaseParser parser, final int times) {
        final ResultCallback resultCallback =
                callback == null ? ResultCallback.CALLBACK_DEFAULT : callback;
        final Request.Builder requestBuilder = new Request.Builder().url(url);
        Log.i("http", "get url=" + url);
        //设置tag
        if (tag != null) {
            requestBuilder.tag(tag);
        }

        final Request request = requestBuilder.build();
        // Runs on the calling thread, once per attempt, so on a retry it runs on the OkHttp thread
        // that reported the failure.
        resultCallback.onPreExecute(request);

        // Retry URL for this attempt, formed by swapping OLD_HOST_URL for NEW_HOST_URL.
        final String newUrl = url.replace(Urls.OLD_HOST_URL, Urls.NEW_HOST_URL);

        mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                OnDealWithGetFail(url, times, resultCallback, newUrl, tag, parser, call, e);
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    // Reads the whole body into memory; an IOException here lands in the catch and
                    // counts as a failed attempt.
                    final String string = response.body().string();
                    // an html page means the request did not reach the api
                    if (string == null || string.contains("</head>")) {
                        // Such a body is handled like a network failure and may be retried, with a
                        // bare Exception as the cause.
                        OnDealWithGetFail(url, times, resultCallback, newUrl, tag, parser, call, new Exception());
                        return;
                    }
                    // Parsing happens later on the main thread, so a parse error does not trigger
                    // a retry.
                    sendSuccessResultCallback(string, resultCallback, parser);
                } catch (Exception e) {
                    Log.d(TAG, "catchException" + e.toString());
                    OnDealWithGetFail(url, times, resultCallback, newUrl, tag, parser, call, e);
                }
            }
        });
    }

    /**
     * Same flow as the GET path, but the params go into a form body; an empty or null URL returns
     * at once with no callback at all.
     */
    final void deliveryResultForPost(final ResultCallback callback, String urlStr, Map params,
                                     final Object tag, final BaseParser parser, final int times) {
        if (TextUtils.isEmpty(urlStr)) return;

        final ResultCallback resultCallback =
                callback == null ? ResultCallback.CALLBACK_DEFAULT : callback;
        // Null params become an empty map, giving an empty form body; this same map is handed on
        // to retries.
        final Map formParams = params == null ? new HashMap() : params;

        //构造表单
        FormBody.Builder formbuilder = new FormBody.Builder();
        Set<String> keys = formParams.keySet();
        for (String key : keys) {
            // Each value is cast to String, so a non-String value throws ClassCastException here,
            // before any callback runs.
            formbuilder.add(key, (String) formParams.get(key));
        }
        Log.i("http", "post url=" + urlStr);

        final FormBody body = formbuilder.build();
        final String url = urlStr;
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url).post(body);
        //设置tag
        if (tag != null) {
            requestBuilder.tag(tag);
        }
        final Request request = requestBuilder.build();

        resultCallback.onPreExecute(request);

        final String newUrl = urlStr.replace(Urls.OLD_HOST_URL, Urls.NEW_HOST_URL);

        mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                OnDealWithPostFail(url, times, resultCallback, newUrl, tag, formParams, parser, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final String string = response.body().string();
                    Log.i("http", "post response=" + string);
                    // an html page means the request did not reach the api
                    if (string == null || string.contains("</head>")) {
                        // An HTML page goes down the same retry path as a transport failure.
                        OnDealWithPostFail(url, times, resultCallback, newUrl, tag, formParams, parser, call, new Exception());
                        return;
                    }
                    sendSuccessResultCallback(string, resultCallback, parser);
                } catch (Exception e) {
                    OnDealWithPostFail(url, times, resultCallback, newUrl, tag, formParams, parser, call, e);
                }
            }
        });
    }

    // retries up to two more times with the new url, then reports the failure
    public void OnDealWithGetFail(final String url, int times, final ResultCallback resultCallback, final String newUrl,
                                  Object tag, BaseParser parser, Call call, Exception e) {
        // Stored before deciding, so it holds the retry URL even when no retry follows.
        newUrls = newUrl;
        // Trace: the first attempt has times=1, giving 2, so it retries with times=2; that gives 3
        // and retries with times=3; then 4 matches neither branch and the error goes out, so there
        // are at most three attempts in total.
        if (times + 1 == 2) {
            deliveryResultForGet(resultCallback, newUrl, tag, parser, times + 1);
        } else if (times + 1 == 3) {
            deliveryResultForGet(resultCallback, newUrl, tag, parser, times + 1);
        } else {
            // Only the last attempt's call and exception reach the callback; earlier ones are
            // dropped.
            sendFailedStringCallback(call, e, resultCallback);
        }
    }

    // retries up to two more times with the new url, then reports the failure
    public void OnDealWithPostFail(final String url, int times, final ResultCallback resultCallback, final String newUrl,
                                   Object tag, Map formParams, BaseParser parser, Call call, Exception e) {
        // Counts attempts the same way as the GET handler, resending the same form params to the
        // retry URL.
        if (times + 1 == 2) {
            deliveryResultForPost(resultCallback, newUrl, formParams, tag, parser, times + 1);
        } else if (times + 1 == 3) {
            deliveryResultForPost(resultCallback, newUrl, formParams, tag, parser, times + 1);
        } else {
            sendFailedStringCallback(call, e, resultCallback);
        }
    }

    /**
     * Posts onError and then onPostExecute to the main thread, in that order.
     */
    final void sendFailedStringCallback(final Call call, final Exception e, final ResultCallback callback) {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e);
                callback.onPostExecute();
            }
        });
    }

    /**
     * On the main thread the raw body goes to onResponse first, then the parser's result goes to
     * onSuccess; a parse exception goes to onError with a null Call instead, and onPostExecute
     * runs last in both cases.
     */
    final void sendSuccessResultCallback(final String string, final ResultCallback callback, final BaseParser parser) {

        //切换到主线程回调
        Runnable runnable = new Runnable() {
            private Object result;

            @Override
            public void run() {
                callback.onResponse(string);
                try {
                    result = parser.parse(string);
                    callback.onSuccess(result);
                } catch (Exception e) {
                    //解析失败后回调失败方法
                    callback.onError(null, e);
                }
                callback.onPostExecute();
            }
        };
        mDelivery.post(runnable);
    }

    /**
     * 根据指定的tag取消请求
     *
     * @param tag
     */
    public static void cancelTag(Object tag) {
        OkHttpClientManager manager = getInstance();
        manager._cancelTag(tag);
    }

    /**
     * Cancels every queued and running call whose request tag equals the given one; a null tag
     * does nothing.
     */
    private void _cancelTag(Object tag) {
        if (tag == null) return;
        synchronized (mOkHttpClient.dispatcher().getClass()) {
            for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
            // Running calls must be checked as well, since queuedCalls holds only calls still
            // waiting for a dispatcher slot.
            for (Call call : mOkHttpClient.dispatcher().runningCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
        }
    }

    /**
     * Turns the params map into a query string and starts the first GET attempt.
     */
    public static class GetDelegate {
        private final OkHttpClientManager manager;

        public GetDelegate(OkHttpClientManager manager) {
            this.manager = manager;
        }

        public void getAsyn(String url, Map params, ResultCallback callback, BaseParser parser, Object tag) {
            //处理get请求参数
            String urlString = OkhttpUtils.appendParams(url, params);

            //根据标识符来进行请求数据获取
            manager.deliveryResultForGet(callback, urlString, tag, parser, 1);
        }

    }

    /**
     * Sends params as form fields; an md5 entry is also appended raw to the url, e.g. url "u" with
     * md5 "k=v" becomes "u?k=v", and then the first POST attempt starts.
     */
    public static class PostDelegate {
        private final OkHttpClientManager manager;

        public PostDelegate(OkHttpClientManager manager) {
            this.manager = manager;
        }

        public void postAsyn(String url, Map params, ResultCallback callback, BaseParser parser, Object tag) {

            //扩充post请求中键值对
            FormBody.Builder formbuilder = new FormBody.Builder();
            // A null map yields an empty iterator, so params.get is never reached with null
            // params.
            Iterator it = (params == null ? new HashMap() : params).keySet().iterator();
            String urlString = url;
            while (it.hasNext()) {
                String key = (String) it.next();
                formbuilder.add(key, (String) params.get(key));
                // the md5 value is also appended to the url
                if(key.equals("md5")){
                    urlString = OkhttpUtils.appendPostParams(urlString,(String) params.get(key));
                }
            }

            //根据标识符来进行请求数据获取
            manager.deliveryResultForPost(callback, urlString, params, tag, parser, 1);

        }

    }
}
