/*
 * Sets up the app process: MultiDex is installed when the base context is attached, then onCreate
 * stores the static instance, starts push and ads, and starts two analytics services; the Flames
 * provider is added only in the main process.
 */
package com.tv.zhuangjibibei;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.apksource.ApkSourceUtils;
import com.dalsaria.edeviceid.DeviceIdHelper;
import com.dalsaria.euthenia.manager.DalsariaAdManager;
import com.dalsaria.flames.FlamesManager;
import com.dalsaria.msg.push.core.PushManager;
import com.tendcloud.tenddata.TCAgent;
import com.tv.zhuangjibibei.util.ProcessUtils;
import com.umeng.analytics.MobclickAgent;

public class MyApplication extends MultiDexApplication {


    private static MyApplication instance;

    /**
     * 得到Application实例
     */
    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PushManager.getInstance().init(this, false);
        DalsariaAdManager.init(this,"YOUR_AD_APP_ID","YOUR_AD_APP_KEY");
        //初始化友盟统计
        initAnalytics();
        //初始化 TalkingData 统计
        TCAgent.init(this);

        //主进程中初始化 Flames
        if (ProcessUtils.isMainProcess(this) ) {
            // Application.onCreate runs in each of the app's processes, so push, ads and analytics
            // above start in every one, while this guard limits the Flames setup to the main
            // process.
            FlamesManager.getInstance().setApplicationContext(this).setChannel(ApkSourceUtils.getApkPathOr(this, "znds")).setDeviceId(DeviceIdHelper.getDeviceId(this)).initProvider();
        }

    }

    //初始化友盟统计
    private void initAnalytics() {
        String channel = ApkSourceUtils.getApkPathOr(this, "znds");
        MobclickAgent.UMAnalyticsConfig analyticsConfig = new MobclickAgent.UMAnalyticsConfig(this, "YOUR_UMENG_APP_KEY", channel, MobclickAgent.EScenarioType.E_UM_ANALYTICS_OEM);
        MobclickAgent.startWithConfigure(analyticsConfig);
        MobclickAgent.setSecret(this, "YOUR_UMENG_SECRET");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs in attachBaseContext so classes in secondary dex files can load
        // before onCreate.
        MultiDex.install(this);
    }


}
