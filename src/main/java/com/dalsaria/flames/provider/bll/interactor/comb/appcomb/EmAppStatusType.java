/*
 * Maps each state an offered app can be in, from not installed through the download stages to
 * installed, to the label on its action button.
 */
package com.dalsaria.flames.provider.bll.interactor.comb.appcomb;

/**
 * An app's state in a message; text is the action button's label.
 */
public enum EmAppStatusType {
    /**
     * Several states share one label, e.g. IDEL, UNKNOW, DOWNLOAD_IDEL and DOWNLOAD_CANCELLED all
     * show the same text.
     */
    IDEL("下载"),
    UNKNOW("下载"),
    INSTALLING("安装中"),
    INSTALL_WAITING("等待安装"),
    UNINSTALLING("卸载中"),
    INSTALLED_RUN("打开"),
    INSTALLED_UPDATE("更新"),
    DOWNLOAD_START("等待中"),
    DOWNLOAD_IDEL("下载"),
    DOWNLOAD_WAITING("等待中"),
    DOWNLOAD_CONNECTING("连接中"),
    DOWNLOAD_DOWNLOADING("下载中"),
    DOWNLOAD_PAUSED("继续"),
    DOWNLOAD_PAUSING("暂停中"),
    DOWNLOAD_RESUMED("等待中"),
    DOWNLOAD_CANCELLED("下载"),
    DOWNLOAD_COMPLETED("安装"),
    DOWNLOAD_ERROR("重试");

    public String text;

    EmAppStatusType(String text) {
        this.text = text;
    }
}
