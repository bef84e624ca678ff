/*
 * Bean for one message: its text, its pictures and the app it may offer. isRead and isSave are the
 * only fields with setters, so they are the only parts that change after the message is built.
 */
package com.dalsaria.flames.provider.dal.net.http.entity.message;

import com.dalsaria.flames.provider.dal.util.TextUtil;

import java.io.Serializable;

/**
 * One message of the list. type "4" opens the market detail, type "7" offers an app.
 */
public class MessageData implements Serializable {

    private String openid;
    private String type;
    private String typeId;
    private String title;
    private String details;
    private String pic;
    private String litpic;
    private String baoming;
    private String appid;
    private String appname;
    private String appver;
    /**
     * length and appcode are boxed and may be null, so check them before unboxing.
     */
    private Long length;
    private String downurl;
    private Integer appcode;
    /**
     * isRead is a String, not a boolean, so it is compared as text.
     */
    private String isRead;
    /**
     * isSave is a plain boolean, so it reads false until it is set.
     */
    private boolean isSave;

    public String getOpenid() {
        return openid;
    }

    public String getType() {
        return type;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    public String getPic() {
        return pic;
    }

    public String getLitpic() {
        return litpic;
    }

    public String getBaoming() {
        return baoming;
    }

    /**
     * Falls back to def when appid is null or has length zero, e.g. getAppid("x") with no appid
     * returns "x".
     */
    public String getAppid(String def) {
        return TextUtil.isEmpty(appid) ? def : appid;
    }

    public String getAppname() {
        return appname;
    }

    public String getAppver() {
        return appver;
    }

    public Long getLength() {
        return length;
    }

    public String getDownurl() {
        return downurl;
    }

    public Integer getAppcode() {
        return appcode;
    }

    public String getIsRead() {
        return isRead;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

    public boolean getIsSave() {
        return isSave;
    }

    public void setIsSave(boolean isSave) {
        this.isSave = isSave;
    }
}
