/*
 * Sends push-message statistics to a stats server as HTTP POSTs through the shared HttpClient
 * instance. Each report method builds a new parameter map from its arguments, the device ID from
 * DeviceUtils and a fixed SDK code string, then posts it. The receive, run, install and uninstall
 * reports share one endpoint and differ only in the key that carries the ccode value, and they
 * pass no callback. Only requestDevTag passes the caller's callback through, so only it lets the
 * caller see the server's reply.
 */
package com.dalsaria.msg.push.report;

import android.content.Context;
import android.util.Log;

import com.dalsaria.msg.push.data.HttpClient;
import com.dalsaria.msg.push.device.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

public class MessageReporter {
    /**
     * Built on the first getInstance call; the constructor is public, so other instances can also
     * be created directly.
     */
    private static MessageReporter instance = null;
    private String tjSuccessUrl = "http://stats.example/v3/public/tj_success";
    private String devTagUrl = "http://stats.example/v3/public/devtag";

    public MessageReporter() {
    }

    public static MessageReporter getInstance() {
        if (instance == null) {
            instance = new MessageReporter();
        }

        return instance;
    }

    /**
     * A MessageRunInfo is filled only to carry msgId and ctype into the map; because getCtype
     * turns null into "", the posted ctype is never null, while msgtype and installtype are always
     * sent empty.
     */
    public void reportMessage(Context context, String msgId, String ctype) {
        MessageRunInfo runInfo = new MessageRunInfo();
        runInfo.setMsgId(msgId);
        runInfo.setCtype(ctype);
        Log.d("postMessageInfo", runInfo.toString());
        String url = "http://stats.example/v3/public/tj_message";
        Map<String, String> params = new HashMap();
        params.put("msgid", runInfo.getMsgId());
        params.put("devid", DeviceUtils.getDeviceId(context));
        params.put("msgtype", "");
        params.put("installtype", "");
        params.put("ctype", runInfo.getCtype());
        params.put("ccode", "1.5.5-SNAPSHOT");
        // The reply is only logged; nothing is returned to the caller.
        HttpClient.getInstance().post(url, params, new HttpClient.HttpCallback() {
            @Override
            public void onResult(String result) {
                Log.d("postMessageInfo", "result:" + result);
            }
        });
    }

    public void reportReceive(Context context, String ccode, String msgid, String packageName) {
        Map<String, String> param = new HashMap();
        param.put("sdkcode", "1.5.5-SNAPSHOT");
        // The key name tells the server which event this is; reportRun, reportInstall and
        // reportUninstall send the same fields under run_success, Install_success and
        // uninstall_success.
        param.put("receive_success", ccode);
        param.put("msgid", msgid);
        param.put("packagename", packageName);
        param.put("devid", DeviceUtils.getDeviceId(context));
        HttpClient.getInstance().post(this.tjSuccessUrl, param, (HttpClient.HttpCallback) null);
    }

    public void reportRun(Context context, String ccode, String msgid, String packageName) {
        Map<String, String> param = new HashMap();
        param.put("sdkcode", "1.5.5-SNAPSHOT");
        param.put("run_success", ccode);
        param.put("msgid", msgid);
        param.put("packagename", packageName);
        param.put("devid", DeviceUtils.getDeviceId(context));
        HttpClient.getInstance().post(this.tjSuccessUrl, param, (HttpClient.HttpCallback) null);
    }

    public void reportInstall(Context context, String ccode, String msgid, String packageName) {
        Map<String, String> param = new HashMap();
        param.put("sdkcode", "1.5.5-SNAPSHOT");
        param.put("Install_success", ccode);
        param.put("msgid", msgid);
        param.put("packagename", packageName);
        param.put("devid", DeviceUtils.getDeviceId(context));
        HttpClient.getInstance().post(this.tjSuccessUrl, param, (HttpClient.HttpCallback) null);
    }

    public void reportUninstall(Context context, String ccode, String msgid, String packageName) {
        Map<String, String> param = new HashMap();
        param.put("sdkcode", "1.5.5-SNAPSHOT");
        param.put("uninstall_success", ccode);
        param.put("msgid", msgid);
        param.put("packagename", packageName);
        param.put("devid", DeviceUtils.getDeviceId(context));
        HttpClient.getInstance().post(this.tjSuccessUrl, param, (HttpClient.HttpCallback) null);
    }

    /**
     * Uses the keys packname and deviceId rather than packagename and devid, and hands the
     * server's reply to the caller's callback.
     */
    public void requestDevTag(Context context, String packageName, HttpClient.HttpCallback callback) {
        Map<String, String> param = new HashMap();
        param.put("sdkcode", "1.5.5-SNAPSHOT");
        param.put("packname", packageName);
        param.put("deviceId", DeviceUtils.getDeviceId(context));
        HttpClient.getInstance().post(this.devTagUrl, param, callback);
    }
}
