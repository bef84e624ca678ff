package com.tv.zhuangjibibei.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public final class ProcessUtils {
    public static boolean isMainProcess(Context context) {
        boolean res = false;
        try {
            int myPid = android.os.Process.myPid();
            String processName = "";

            ActivityManager manager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = manager
                    .getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcessInfos) {
                if (runningAppProcessInfo.pid == myPid) {
                    processName = runningAppProcessInfo.processName;
                    break;
                }
            }

            res = processName.equals(context.getPackageName());
            return res;
        } catch (Throwable e) {
            return res;
        }
    }

}
