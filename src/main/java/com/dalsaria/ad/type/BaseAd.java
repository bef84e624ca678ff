/*
 * Base for ad types that, when built with a context, upload the device's details to the server
 * until a success has been recorded. It reads a flag from the private "share_date" preferences;
 * while that flag is unset it collects device info, waits five seconds on the constructing
 * thread's looper, then posts the encoded parameters. The flag is written only after the server
 * replies with success, so a failed upload is tried again the next time an ad is built with a
 * context.
 */
package com.dalsaria.ad.type;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.dalsaria.ad.HttpClient;
import com.dalsaria.ad.bitmap.core.ParamEncoder;
import com.dalsaria.ad.callback.JsonCallback;
import com.dalsaria.ad.url.AdUrls;
import com.dalsaria.ad.utils.DeviceInfo;
import com.dalsaria.ad.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

public class BaseAd {

    /**
     * The no-argument constructor skips the device upload entirely.
     */
    public BaseAd() {

    }

    public BaseAd(final Context context) {
        postParams(context);
    }

    //上传设备参数
    private void postParams(final Context context) {
        Boolean isUploaded = false;

        // isUploaded is a Boolean, so type is always "Boolean" and only the getBoolean branch
        // below ever runs.
        String type = isUploaded.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences("share_date",Context.MODE_PRIVATE);

        Object stored = null;
        if ("String".equals(type))
            stored = sharedPreferences.getString("deviceinfoupload", (String) (Object) isUploaded);
        else if ("Integer".equals(type))
            stored = sharedPreferences.getInt("deviceinfoupload", (Integer) (Object) isUploaded);
        else if ("Boolean".equals(type))
            stored = sharedPreferences.getBoolean("deviceinfoupload", isUploaded);
        else if ("Float".equals(type))
            stored = sharedPreferences.getFloat("deviceinfoupload", (Float) (Object) isUploaded);
        else if ("Long".equals(type))
            stored = sharedPreferences.getLong("deviceinfoupload", (Long) (Object) isUploaded);


        // stored holds the value from getBoolean with default false, so a first run, or any run
        // before a successful upload, enters this block.
        if(!(Boolean) stored){
             /*
            * 上传设备信息
            * 上传前，现需要获取cpu和内存信息
            * 获取后，延时5秒进行上传
            * */
            DeviceInfo.collectDeviceInfo();
            // Handler() binds to the looper of the thread running the constructor, so the Runnable
            // runs there 5000 ms later; DeviceInfo.memoryInfo is read as a field at that moment.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Common parameters go in first, so a device key with the same name would
                    // replace a common value in the HashMap.
                    Map params = new HashMap<String, String>();
                    HttpClient.getInstance(context).addCommonParams(params);
                    // The "model" key carries the numeric SDK level turned into a string, for
                    // example "29".
                    params.put("model", Build.VERSION.SDK_INT + "");
                    params.put("mac", NetworkUtils.getMacAddress(context));
                    params.put("cpu", DeviceInfo.getCpuInfo());
                    params.put("men", DeviceInfo.memoryInfo);
                    params.put("storage", DeviceInfo.getStorageInfo(context));
                    HttpClient.getInstance(context).post(AdUrls.DEVICE_INFO_URL,
                            ParamEncoder.encode(params), new JsonCallback() {
                                @Override
                                public void onSuccess(String url, String rawJson) {
                                    // The same type switch as above; only putBoolean runs, writing
                                    // true under "deviceinfoupload".
                                    Boolean isUploaded = true;
                                    String type = isUploaded.getClass().getSimpleName();
                                    SharedPreferences sharedPreferences = context.getSharedPreferences("share_date", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    if ("String".equals(type))
                                        editor.putString("deviceinfoupload", (String) (Object) isUploaded);
                                    else if ("Integer".equals(type))
                                        editor.putInt("deviceinfoupload", (Integer) (Object) isUploaded);
                                    else if ("Boolean".equals(type))
                                        editor.putBoolean("deviceinfoupload", isUploaded);
                                    else if ("Float".equals(type))
                                        editor.putFloat("deviceinfoupload", (Float) (Object) isUploaded);
                                    else if ("Long".equals(type))
                                        editor.putLong("deviceinfoupload", (Long) (Object) isUploaded);
                                    // commit writes synchronously, so later constructions read
                                    // true and skip the upload.
                                    editor.commit();
                                    Log.e("zxh", "postDeviceInfo success" + rawJson);
                                }
                                @Override
                                public void onFail(int code, String msg) {
                                    // Nothing is stored on failure, so the flag stays false and
                                    // the upload repeats on the next BaseAd(context).
                                    Log.e("zxh", "postDeviceInfo failcode:" + code + ",msg:" + msg);
                                }
                            });
                }
            },5000);
        }
    }
}
