package com.dalsaria.msg.push.store.entity;

import android.text.TextUtils;

import com.dalsaria.msg.push.util.Logger2;
import com.dalsaria.blankdoor.downloader.entry.DownloadEntry3;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageBean implements Serializable {

    public static final String TABLE_NAME = "messages";

    public static final String MID = "id";

    public static final String TYPE = "type";

    public static final String POP_TYPE = "poptype";

    public static final String PACKAGE_NAME = "packname";

    public static final String DOWNLOAD_URL = "downurl";

    public static final String RECOM_TEXT = "text";

    public static final String JUMP_URL = "jumpurl";

    public static final String APP_INFO = "appinfo";

    public static final String APP_NAME = "appname";

    /**
     * Used only as a JSON key; the messages table has no appid column.
     */
    public static final String APP_ID = "appid";

    /**
     * These checks are case-sensitive and return false when popType is null.
     */
    public boolean isQuiet() {
        return "quiet".equals(this.popType);
    }

    public boolean isNoAlert() {
        return "noalert".equals(this.popType);
    }

    public boolean isRightUp() {
        return "rightup".equals(this.popType);
    }

    public String toString() {
        return "MessageBean{id=" + this.msgId + ", type=" + this.msgType + ", packname='" + this.packName + '\'' + ", downurl='" + this.downUrl + '\'' + ", text='" + this.text + '\'' + ", jumpurl='" + this.jumpUrl + '\'' + ", poptype='" + this.popType + '\'' + ", appinfo='" + this.appInfo + '\'' + ", appname='" + this.appName + '\'' + ", appid='" + this.appId + '\'' + '}';
    }

    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            // putOpt skips null values, so null strings are left out of the JSON; msgId and
            // msgType are always written as numbers.
            object.putOpt(MID, msgId)
                    .putOpt(TYPE, msgType)
                    .putOpt(PACKAGE_NAME, packName)
                    .putOpt(DOWNLOAD_URL, downUrl)
                    .putOpt(RECOM_TEXT, text)
                    .putOpt(JUMP_URL, jumpUrl)
                    .putOpt(POP_TYPE, popType)
                    .putOpt(APP_INFO, appInfo)
                    .putOpt(APP_ID, appId)
                    .putOpt(APP_NAME, appName);
        } catch (JSONException e) {
            // On a JSON error, whatever fields were already added are still returned.
            e.printStackTrace();
        }
        return object.toString();
    }

    public DownloadEntry3 toDownloadEntry() {
        // downUrl is read as comma-separated url, localPath and name. For "u,p", url becomes "u"
        // and localPath becomes "p", then params[2] throws; that exception is swallowed, so name
        // stays null.
        String[] params = downUrl.split(",");
        String url = null;
        String localPath = null;
        String name = null;
        try {
            url = params[0];
            localPath = params[1];
            name = params[2];
        } catch (RuntimeException e) {

        }
        String md5v = null;
        String packName = null;
        int totalLength = 0;
        // appInfo is parsed as JSON. Missing keys give "" from optString and 0 from optInt, and
        // invalid JSON leaves md5v and packName null and totalLength 0.
        if (!TextUtils.isEmpty(appInfo)) {
            try {
                JSONObject obj = new JSONObject(appInfo);
                md5v = obj.optString("md5v");
                packName = obj.optString("packName");
                totalLength = obj.optInt("totalLength");
            } catch (JSONException e) {

            }
        }
        // The local packName from appInfo shadows the field, so the appInfo value, not the bean's
        // packName, is passed in both the first and fifth positions.
        DownloadEntry3 entity = new DownloadEntry3(packName,url,null,null,packName,md5v,totalLength,localPath,name);
        Logger2.debug("getEntry" + entity.toString());
        return entity;
    }

    /**
     * Returns null for null input or for unparsable JSON. Missing keys become 0 or "" through the
     * opt getters. Because toJson drops null strings, a round trip through toJson and fromJson
     * turns them into "".
     */
    public static MessageBean fromJson(String data) {
        MessageBean self = null;
        if (data != null) {
            MessageBean bean = new MessageBean();
            try {
                JSONObject obj = new JSONObject(data);
                bean.setMsgId(obj.optLong(MID));
                bean.setMsgType(obj.optInt(TYPE));
                bean.setPackName(obj.optString(PACKAGE_NAME));
                bean.setDownUrl(obj.optString(DOWNLOAD_URL));
                bean.setText(obj.optString(RECOM_TEXT));
                bean.setJumpUrl(obj.optString(JUMP_URL));
                bean.setPopType(obj.optString(POP_TYPE));
                bean.setAppInfo(obj.optString(APP_INFO));
                bean.setAppId(obj.optString(APP_ID));
                bean.setAppName(obj.optString(APP_NAME));
                self = bean;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return self;
    }

    private long msgId;
    private int msgType;
    private String packName;
    private String downUrl;
    private String text;
    private String jumpUrl;
    /**
     * isQuiet, isNoAlert and isRightUp test this field for "quiet", "noalert" and "rightup"; any
     * other value matches none of them.
     */
    private String popType;//类型
    private String appInfo;
    private String appName;
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public String getDownUrl() {
        return downUrl;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getJumpUrl() {
        return jumpUrl;
    }

    public void setJumpUrl(String jumpUrl) {
        this.jumpUrl = jumpUrl;
    }

    public String getPopType() {
        return popType;
    }

    public void setPopType(String popType) {
        this.popType = popType;
    }

    public String getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(String appInfo) {
        this.appInfo = appInfo;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Falls back when appName is null or empty.
     */
    public String getAppNameOrDefault(String defaultAppName) {
        return !TextUtils.isEmpty(appName) ? appName : defaultAppName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
