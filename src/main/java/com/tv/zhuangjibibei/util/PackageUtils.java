package com.tv.zhuangjibibei.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.tv.zhuangjibibei.MyApplication;

import java.util.List;
import java.util.UUID;

public class PackageUtils {

    /**
     * 根据包名判断程序是否安装
     *
     * @param pkgName 包名
     */
    public static boolean isPackageInstalled(String pkgName) {
        boolean isInstalled = false;

        if (pkgName == null || "".equals(pkgName)) {
            return false;
        }

        try {
            PackageManager pm = MyApplication.getInstance().getPackageManager();
            pm.getApplicationInfo(pkgName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            isInstalled = true;
        } catch (Exception e) {
        }

        return isInstalled;
    }

    /**
     * 根据 url 路径生成文件名
     */
    public static String getApkFileName(String url) {
        String fileName = null;
        if (url != null) {
            fileName = url.substring(url.lastIndexOf('/') + 1);
        }
        if (fileName == null || "".equals(fileName.trim())) {
            // 防止没出现文件名，产生随机文件名
            fileName = UUID.randomUUID() + ".apk";
        }
        return fileName;
    }

    /**
     * 根据包名启动应用
     */
    public static void launchPackage(String packageName) {
        Intent intent = MyApplication.getInstance().getPackageManager()
                .getLaunchIntentForPackage(packageName);
        if (intent != null){
            MyApplication.getInstance().startActivity(intent);
        }
        else {
            PackageInfo pi = null;
            try {
                pi = MyApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            if (pi != null) {
                Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
                resolveIntent.addCategory(Intent.CATEGORY_HOME);
                resolveIntent.setPackage(pi.packageName);

                List<ResolveInfo> apps = MyApplication.getInstance().getPackageManager()
                        .queryIntentActivities(resolveIntent, 0);

                ResolveInfo ri = apps.iterator().hasNext() ? apps.iterator()
                        .next() : null;

                if (ri != null) {
                    String packageNames = ri.activityInfo.packageName;
                    String className = ri.activityInfo.name;

                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    ComponentName cn = new ComponentName(packageNames,
                            className);

                    i.setComponent(cn);
                    MyApplication.getInstance().startActivity(i);
                }
            }
        }
    }

    public static PackageInfo getPackageInfo(String packageName) {
        if (packageName != null && !"".equals(packageName)) {
            try {
                PackageManager pm = MyApplication.getInstance().getPackageManager();
                return pm.getPackageInfo(packageName,
                        PackageManager.GET_META_DATA);
            } catch (Exception e) {
            }
        }

        return null;
    }

}
