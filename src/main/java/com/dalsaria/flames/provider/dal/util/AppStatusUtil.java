/*
 * Works out whether an app is missing, installed or out of date, asking the package manager
 * through PackageUtils.
 */
package com.dalsaria.flames.provider.dal.util;

import android.content.pm.PackageInfo;

import com.dalsaria.flames.provider.bll.interactor.comb.appcomb.AppDownloadComb;
import com.tv.zhuangjibibei.util.PackageUtils;

public class AppStatusUtil {

    /**
     * Not installed, installed with a versionCode below appCode (update), or installed.
     */
    public static AppDownloadComb.AppStatus getAppStatus(String packageName, int appCode) {
        PackageInfo info = PackageUtils.getPackageInfo(packageName);
        if (info == null) {
            return AppDownloadComb.AppStatus.notInstalled;
        }
        // With an installed versionCode of 5, appCode 6 gives update, while appCode 5 or lower
        // gives installed.
        if (info.versionCode < appCode) {
            return AppDownloadComb.AppStatus.update;
        }
        return AppDownloadComb.AppStatus.installed;
    }

    /**
     * Reports presence only and ignores the version.
     */
    public static boolean isAppInstalled(String packageName) {
        return PackageUtils.isPackageInstalled(packageName);
    }
}
