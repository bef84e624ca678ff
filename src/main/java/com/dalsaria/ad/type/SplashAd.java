/*
 * Shows a full-screen splash ad over an activity, using the ad cached by an earlier fetch while
 * requesting a fresh one for later launches. The constructor adds a SplashView over the activity's
 * content; open() loads the cached entity's image into it, and on success the handler counts down
 * from showTime, one message per second, removing the view at zero. When a listener is set,
 * closing also reports the close and an exposure, and sends the updated show count, whose reply
 * decides whether the cached entry is kept with its count reset or deleted. Callbacks fire only if
 * a listener is set when they happen, so set it before open().
 */
package com.dalsaria.ad.type;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.admaster.sdk.api.AdmasterSdk;
import com.dalsaria.ad.AdCache;
import com.dalsaria.ad.HttpClient;
import com.dalsaria.ad.ImageLoader;
import com.dalsaria.ad.bitmap.core.ParamEncoder;
import com.dalsaria.ad.callback.ImageCallback;
import com.dalsaria.ad.callback.JsonCallback;
import com.dalsaria.ad.entity.AdInfoEntity;
import com.dalsaria.ad.listener.AdListener;
import com.dalsaria.ad.url.AdUrls;
import com.dalsaria.ad.view.SplashView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SplashAd extends BaseAd {
    /**
     * Activity whose content frame hosts the overlay; it also serves as the context for HTTP,
     * cache and image loading.
     */
    Activity mContext;
    /**
     * True from a successful image load until the countdown reaches zero; the no-ad path never
     * sets it.
     */
    boolean isShowing;
    ViewGroup mRootView;
    SplashView mSplashView;
    /**
     * Ad being shown, set by open() from the cache and used later by the close branch and
     * postDatatoNet.
     */
    AdInfoEntity entity;
    /**
     * Seconds of countdown: with 5 the view shows 5, 4, 3, 2, 1 and closes about five seconds
     * after the image loads.
     */
    public int showTime = 5;
    /**
     * Negative message code that removes the overlay with no listener call or report; being below
     * zero keeps it apart from countdown values.
     */
    public static final int NO_AD_MESSAGE = -1;


    AdListener mListener;

    Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            // msg.what carries the seconds left: positive ticks, zero closes, and a negative value
            // only dismisses.
            int time = msg.what;
            if (time > 0) {
                mSplashView.setText(time);
                Log.e("zxh", "time:" + time);
                // Each tick reposts itself with one less, so exactly one countdown message is
                // pending at a time.
                mHandler.sendEmptyMessageDelayed(time - 1, 1000);
            } else if (time == 0) {
                // Close, exposure report and count upload happen only when a listener is set.
                isShowing = false;
                mRootView.removeView(mSplashView);
                if (mListener != null) {
                    mListener.onAdCloseed();
                    // The exposure ping uses the admasterurl saved from the fetch response.
                    AdmasterSdk.onExpose(entity.getAdmasterurl());
                     /*
                            * 将AD的展示次数加1
                            * */

                    if(entity != null){
                        // postDatatoNet sends the incremented count, and its reply decides whether
                        // the count is reset or the entry deleted.
                        entity.setShowTimes(entity.getShowTimes()+1);
                        postDatatoNet();
                    }
                }
            } else {
                // NO_AD_MESSAGE path: removes the overlay without calling the listener.
                mRootView.removeView(mSplashView);
            }
        }
    };


    public SplashAd() {
    }

    public SplashAd(Activity context) {
        // super(context) starts the device-info upload when it has not yet succeeded.
        super(context);
        mContext = context;
        // android.R.id.content is the activity's content frame, so the splash view is laid over
        // whatever the activity has placed there.
        mRootView = (ViewGroup) mContext.findViewById(android.R.id.content);
        mSplashView = new SplashView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mSplashView.setLayoutParams(params);
        // The overlay is attached at once, before any ad is known; open() removes it through
        // NO_AD_MESSAGE when nothing is cached.
        mRootView.addView(mSplashView);
        mSplashView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // onKey checks no action, so it fires for both the down and up events of a press;
                // back is consumed only with a listener set, and the overlay stays either way.
                if (keyCode == KeyEvent.KEYCODE_BACK && mListener != null) {
                    mListener.onAdBackPressed();
                    handled = true;
                }
                return handled;
            }
        });
    }


    /**
     * 获取开屏广告的API方法
     */
    private void getJsonFromNet() {
        Map params = new HashMap<String, String>();
        HttpClient.getInstance(mContext).addCommonParams(params);
        // Type 1 marks a splash request; the same value is stored as the entity type and sent back
        // in reports.
        params.put("adtype", "1");
        HttpClient.getInstance(mContext).post(AdUrls.SPLASH_AD_URL, ParamEncoder.encode(params), new JsonCallback() {
            @Override
            public void onSuccess(String url, String rawJson) {
                Log.e("zxh", "rawJson:" + rawJson);
                try {
                    // This local entity shadows the field, so the fetched ad only goes to the
                    // cache and is not shown on this open().
                    AdInfoEntity entity = new AdInfoEntity();
                    JSONObject jsonObject = new JSONObject(rawJson);
                    entity.setAdId(jsonObject.optString("adid"));
                    entity.setAdImageUrl(jsonObject.optString("adimageurl"));
                    entity.setAdmasterurl(jsonObject.optString("admasterurl"));
                    entity.setType(1);
                    AdCache.getInstance(mContext).save(entity);
                    ImageLoader.getInstance(mContext).preloadAd(entity.getAdId());
                } catch (JSONException e) {
                    if (mListener != null) {
                        // A parse failure is reported with code 10003, while a network failure
                        // passes on the code from HttpClient.
                        mListener.onAdError(10003, e.getMessage());
                    }
                    e.printStackTrace();
                }

            }

            @Override
            public void onFail(int code, String msg) {
                Log.e("zxh", "onfail: code:" + code + ",msg:" + msg);

                if (mListener != null) {
                    mListener.onAdError(code, msg);
                }
            }
        });
    }

    /**
     * 将广告的图片加载到View上
     *
     * @param entity
     */
    private void loadImage(final AdInfoEntity entity) {
        // On failure the overlay is removed; the broken entry is dropped from the cache only when a
        // listener is set.
        ImageLoader.getInstance(mContext).load(mSplashView.imageView, entity.getAdImageUrl(), new ImageCallback() {
            @Override
            public void onFail(int code, String msg) {
                // Delete runs only with a listener set; without one the failing entry is left in
                // the cache.
                if (mListener != null) {
                    mListener.onAdError(code, msg);
                    AdCache.getInstance(mContext);
                    AdCache.delete(entity);
                }
                // Removes the overlay right away.
                mHandler.sendEmptyMessage(NO_AD_MESSAGE);
            }

            @Override
            public void onImageSuccess(String imgUrl, ImageView view, Bitmap bitmap) {
                isShowing = true;

                // The countdown starts only after the image load succeeds; the first message with
                // what equal to showTime is handled at once.
                mHandler.sendEmptyMessage(showTime);

                if (mListener != null) {
                    mListener.onAdOpened();
                }
            }
        });
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Returns whether a cached ad existed, not whether its image loads; a later image failure
     * comes through onAdError and removes the overlay.
     */
    public boolean open() {
        /*
        * 请求网络,获取广告缓存
        * 获取成功后会将图片缓存起来
        * */
        AdCache.getInstance(mContext);
        // Reads the ad saved by an earlier fetch; on a first run this is null and nothing is
        // shown.
        entity = AdCache.getEntity();
        boolean isImageExist;
        // The fetch runs on every open(), whether or not a cached ad is shown, and only refreshes
        // the cache.
        getJsonFromNet();

        /*
        * 从缓存中取图片,无图片的话不显示广告
        * */

        if (null != entity) {
            loadImage(entity);
            isImageExist = true;
        } else {
            isImageExist = false;
            // No cached ad: the overlay added by the constructor is removed with no callback.
            mHandler.sendEmptyMessage(NO_AD_MESSAGE);
        }

        return isImageExist;
    }

    //上传广告次数
    protected void postDatatoNet(){
        // In this class it runs only from the close branch, after the show count was incremented.
        Map params = new HashMap<String, String>();
        HttpClient.getInstance(mContext).addCommonParams(params);
        params.put("adid", entity.getAdId());
        // For example, an entity cached with count 0 is sent as showtimes=1 after one showing.
        params.put("showtimes","" + entity.getShowTimes());
        params.put("adtype","" + entity.getType());
        HttpClient.getInstance(mContext).post(AdUrls.AD_REPORT_URL,
                ParamEncoder.encode(params), new JsonCallback() {
                    @Override
                    public void onSuccess(String url, String rawJson) {
                        Log.e("zxh", "postDatatoNet success" + rawJson);
                        try {
                            JSONObject jsonObject = new JSONObject(rawJson);
                            String status = jsonObject.optString("msg");

                            // Any msg other than "available", including a missing one, counts as
                            // invalid and removes the entry.
                            if (!TextUtils.isEmpty(status) && status.equals("available")) {
                                /*
                                * 广告有效，但是上报次数后，上传中的数据和缓存中的
                                * 数据已经不一致，需要做缓存处理
                                * */
                                entity.setShowTimes(0);
                                // Resetting to zero means the cached count starts over after the
                                // server has taken these showings.
                                AdCache.getInstance(mContext).save(entity);

                            } else {
                                /*
                               * 广告无效，缓存中该广告需要删除
                               * */
                                AdCache.getInstance(mContext);
                                AdCache.delete(entity);
                                ImageLoader.getInstance(mContext).preloadImage(entity.getAdImageUrl());
                            }
                        } catch (JSONException e) {
                            // On a malformed reply nothing is saved or deleted, so the cache keeps
                            // whatever it already held.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        // Failure saves the entity with its incremented count.
                        Log.e("zxh", "postDatatoNet failcode:" + code + ",msg:" + msg);
                        /*
                        * 说明没有上传成功，此时缓存中的数据仍是需要上传的数据
                        * 所以缓存中的数据需要重新缓存
                        * */
                        AdCache.getInstance(mContext).save(entity);
                    }
                });
    }

    /**
     * Read when the image loads: 0 sends the first message straight to the close branch, and a
     * negative value dismisses like NO_AD_MESSAGE.
     */
    public void setShowTime(int showTime) {
        this.showTime = showTime;
    }

    /**
     * Used for opened, closed, back and error callbacks; while it is null the close path also
     * skips the exposure and the count report.
     */
    public void setmListener(AdListener mListener) {
        this.mListener = mListener;
    }

}
