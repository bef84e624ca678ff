/*
 * Update response that Gson fills into private fields by name; it is Serializable so UpdateManager
 * can pass it to UpdateDialog as an intent extra.
 */
package com.dalsaria.update.bean;

import java.io.Serializable;

public class UpdateInfo implements Serializable {
    /**
     * Compared with the installed versionCode. If the JSON leaves it out, it stays 0, which yields
     * no prompt for any positive versionCode.
     */
    private int code;
    private String newVersion;
    private String size;
    private String updateLog;
    private String updateMdl;
    private String isMktUpt;
    private String detailUrl;
    private String downUrl;
    private String mktDownUrl;

    public int getCode() {
        return code;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public String getSize() {
        return size;
    }

    public String getUpdateLog() {
        return updateLog;
    }

    public String getUpdateMdl() {
        return updateMdl;
    }

    public String getIsMktUpt() {
        return isMktUpt;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getDownUrl() {
        return downUrl;
    }

    public String getMktDownUrl() {
        return mktDownUrl;
    }
}
