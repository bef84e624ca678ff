/*
 * Main screen of a TV app. onCreate sets the static instance first, may ask for storage write
 * permission and sets up screen size and image caches. initialize then picks a cache directory,
 * starts the download service and builds the home layout through ScreenManager; the layout's view
 * is shown after a splash ad ends, or at once when there is none. ScreenManager and the focus
 * timer task reach the activity through getInstance, so they depend on that early assignment. Key
 * presses go to the update checker, then to the screen's KeyHandler under the activity lock that
 * setFocus also takes; cleanupAndExit and clearCache delete cache files by name and empty the
 * download record table.
 */
package com.tv.zhuangjibibei;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.apksource.ApkSourceUtils;
import com.dalsaria.blankdoor.UpdateChecker;
import com.dalsaria.euthenia.manager.DalsariaAdManager;
import com.dalsaria.euthenia.manager.OnAdDisplayListener;
import com.dalsaria.euthenia.ui.IAdContainer;
import com.dalsaria.msg.push.core.PushManager;
import com.dalsaria.update.UpdateManager;
import com.tv.zhuangjibibei.a.ImageCache;
import com.tv.zhuangjibibei.b.AppConfig;
import com.tv.zhuangjibibei.util.DebugLog;
import com.tv.zhuangjibibei.util.NetworkUtil;
import com.tv.zhuangjibibei.util.PrefsHelper;
import com.tv.zhuangjibibei.util.ScreenSize;
import com.tv.zhuangjibibei.download.filedl.database.DownloadApkDao;
import com.tv.zhuangjibibei.download.filedl.service.DownloadManager2;
import com.tv.zhuangjibibei.screen.Focus;
import com.tv.zhuangjibibei.screen.KeyHandler;
import com.tv.zhuangjibibei.screen.ScreenHost;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends TrackedBaseActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    //MainActivity 实例
    private static MainActivity instance;
    //软件屏幕控制对象
    private ScreenHost screen;
    //系统添加权限请求码
    private final int permissionRequestCode = 102;
    //退出时是否强制删除缓存文件
    private boolean forceCleanup = true;
    private boolean inTouchMode = false;
    //handler
    public Handler handler = new Handler();
    /**
     * Home screen view; detached from any parent in onCreate and set as content by showMainView.
     */
    private View rootView;
    private UpdateManager updateManager;
    /**
     * Gets every key press in onKeyDown and stops listening in onDestroy.
     */
    private UpdateChecker blankDoor;
    /**
     * Timer of the latest focusWhenReady request, cancelled when a new request arrives and in
     * onDestroy.
     */
    private Timer focusTimer;

    /**
     * screen is created inside initialize, so its view can only be read after that call; no
     * content view is set until showMainView runs.
     */
    public void onCreate(Bundle savedInstanceState) {
        //调用父类的 onCreate() 实现
        super.onCreate(savedInstanceState);
        instance = this;
        //获取触摸模式
        inTouchMode = getWindow().getDecorView().isInTouchMode();

        //Android 6.0 申请写入SD卡权限
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // requestPermissions returns at once; setup goes on below without waiting for the
            // user's answer.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
        }
        //初始化屏幕宽度高度参数
        ScreenSize.initScreenSize();
        //初始化ImageCache类中的几个set
        ImageCache.initKeySets();
        // A different ImageCache class from the one imported; both are set up before initialize
        // builds the screen.
        com.tv.zhuangjibibei.cache.ImageCache.init();

        initialize();

        // A view can have only one parent, and setContentView would fail on a view still attached
        // elsewhere, so any parent is removed first.
        rootView = screen.getView();
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        updateManager = new UpdateManager(this,"YOUR_UPDATE_APP_KEY");
        blankDoor = new UpdateChecker(this, ApkSourceUtils.getApkPathOr(this, "znds"));
        IAdContainer adContainer = DalsariaAdManager.getInstance().createSplashAdContainer(this);
        // A null container means there is no splash ad, so the home view is shown at once.
        if (null != adContainer) {
            showSplashAd(adContainer);
        } else {
            showMainView();
        }
    }





    /**
     * Failure, finish, close, termination, skip and trigger all lead to showMainView; fetch and
     * displaying only wait for one of them.
     */
    private void showSplashAd(IAdContainer splashAdContainer) {
        splashAdContainer.setOnAdDisplayListener(new OnAdDisplayListener() {
            @Override
            public void onFetch() {}
            @Override
            public void onDisplaying() {}
            @Override
            public void onFailed(Throwable throwable) {
                showMainView();
            }
            @Override
            public void onFinished() {
                showMainView();
            }
            @Override
            public void onClosed() {
                showMainView();
            }
            @Override
            public void onTerminated() {
                showMainView();
            }
            @Override
            public void onSkipped() {
                showMainView();
            }
            @Override
            public void onTriggered() {
                showMainView();
            }
        });
        //展示广告
        splashAdContainer.open();
    }

    /**
     * Sets the detached home view as content, then asks UpdateManager to check for an update.
     */
    private void showMainView() {
        super.setContentView(rootView);

        updateManager.checkUpdate(false);

    }








    //初始化一些数据
    private void initialize() {
        DebugLog.log("----MainActivity oncreate...." + AppConfig.cacheDir);
        //启动下载服务
        startService(new Intent(this, DownloadManager2.class));

        // This block runs only while AppConfig.cacheDir is empty, so a later onCreate in the same
        // process keeps the chosen directory and skips the version check, installer probe and adb
        // check; the service start above and the registering and screen building below still run
        // each time.
        if (TextUtils.isEmpty(AppConfig.cacheDir)) {
            //外部存储是否已挂载
            AppConfig.sdcardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            //外部存储是否可写
            AppConfig.sdcardWritable = com.dalsaria.blankdoor.downloader.utilities.FileUtil.checkFsWritable(
                    Environment.getExternalStorageDirectory().getAbsolutePath());
            // Mounted and writable storage gives the zjbb folder on external storage, created if
            // missing; mounted but not writable, or not mounted, falls back to the app's internal
            // cache directory.
            if (AppConfig.sdcardMounted) {
                if (!AppConfig.sdcardWritable) {
                    //若无法写入到 sd 上，则将 cacheDir 指向缓存目录上
                    AppConfig.cacheDir = getCacheDir().toString();
                } else {
                    //使用 sd 卡上的 zjbb 目录作为缓存目录
                    AppConfig.cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zjbb/";
                    File file = new File(AppConfig.cacheDir);
                    if (!file.exists()) {
                        //创建缓存目录
                        file.mkdirs();
                    }
                }
            } else {
                //sd 卡未挂载时，将 cacheDir 指向缓存目录上
                AppConfig.cacheDir = getCacheDir().toString();
            }
            // checkCacheVersion must come after cacheDir is set, since clearCache lists that
            // directory.
            com.tv.zhuangjibibei.config.Config.SD_PATH = AppConfig.cacheDir;
            //版本号变化时清理上次的缓存数据
            checkCacheVersion();
            //创建一个隐式 Intent，以针对“viewing”某个指定的数据进行 Action
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            //添加标志位
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //将路径转换为 Uri，并设置 Intent 的数据和类型
            installIntent.setDataAndType(Uri.fromFile(new File("/mnt/sdcard/zjbb/a.apk")),
                    "application/vnd.android.package-archive");
            //获取包管理器
            PackageManager pm = super.getPackageManager();
            //检查系统中是否有能处理 apk 安装的 Activity
            ResolveInfo resolveInfo = pm.resolveActivity(installIntent, PackageManager.GET_INTENT_FILTERS);
            // The intent's fixed file only gives it a file URI with the APK type and need not
            // exist; when no activity resolves it, both noInstaller and autoInstall are set true.
            if (resolveInfo == null) {
                AppConfig.noInstaller = true;
                AppConfig.autoInstall = true;
            }
            //在后台线程中检查
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs on its own thread; AppConfig.adbConnected keeps its previous value until
                    // adbConnect returns.
                    AppConfig.adbConnected = NetworkUtil.adbConnect();
                }
            }).start();
        }
        //检查历史下载记录
        DownloadManager2.getInstance().register();
        //获取 HomeLayout 对象
        screen = ScreenManager.getInstance().createScreen();

    }

    /**
     * PushManager.start is called on every onStart, not only at first launch.
     */
    protected void onStart() {
        super.onStart();
        PushManager.getInstance().start(this);
    }

    /**
     * Paired with MobclickAgent.onResume below to report this activity's pause and resume to
     * analytics.
     */
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling focusTimer stops a pending focusWhenReady poll from posting work to the
        // destroyed activity.
        super.onDestroy();
        blankDoor.stopListening();
        if (focusTimer != null) {
            focusTimer.cancel();
        }
    }

    /**
     * Null until the first onCreate runs; each later onCreate replaces it with the newer activity.
     */
    public static MainActivity getInstance() {
        return instance;
    }


    /**
     * Null until initialize has built the home layout.
     */
    public ScreenHost getScreen() {
        return screen;
    }

    /**
     * Polls every 50 ms on a Timer thread until the view tagged id is shown, then focuses it; the
     * timer stops after that, on the next request, or when the activity is destroyed.
     */
    public void focusWhenReady(String id) {
        if (focusTimer != null) {
            focusTimer.cancel();
        }
        Timer timer = new Timer();
        focusTimer = timer;
        // Each tick only posts a check to the UI thread, so views are read and focus is changed
        // there, not on the Timer thread.
        timer.schedule(new FocusWhenReady(id, timer), 0, 50);
    }

    /**
     * Keeps its own Timer so a tick cancels exactly the timer that scheduled it, even after
     * focusWhenReady has swapped focusTimer for a newer one.
     */
    private class FocusWhenReady extends TimerTask {
        private String viewId;
        private Timer timer;

        public FocusWhenReady(String id, Timer timer) {
            this.viewId = id;
            this.timer = timer;
        }

        @Override
        public void run() {
            try {
                // Ticks keep posting every 50 ms while the view is missing or hidden; a check that
                // runs after the view already has focus gets false from setFocus and changes
                // nothing.
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        KeyHandler handler = screen.getKeyHandler();
                        // The screen is not ready for focus until its key handler has a host.
                        if (handler == null || handler.getScr() == null) {
                            return;
                        }
                        View view = screen.getView().findViewWithTag(viewId);

                        if (view != null && view.isShown()) {
                            setFocus(viewId);
                            timer.cancel();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置某 view 的焦点
     */
    public boolean setFocus(String id) {
        // Takes the same activity lock that onKeyDown holds while a key is handled, so focus is
        // not moved in the middle of key handling.
        synchronized (this) {
            System.out.println("setFocus" + id);
            if (id == null) {
                return false;
            }

            try {
                // Returns true only when a view with this tag exists, is not the current focus and
                // implements Focus; any exception is printed and gives false.
                View view = screen.getView().findViewWithTag(id);
                KeyHandler handler = screen.getKeyHandler();
                View currentView = handler.getCur();
                if (view != null && view != currentView) {
                    if (!(view instanceof Focus)) {
                        return false;
                    }

                    Focus focusableView = (Focus) view;
                    // The old view is told it lost focus and laid out again before the new view
                    // gains focus, and the handler then records the new view as current.
                    if (handler != null && currentView != null) {
                        ((Focus) currentView).focusChanged(false);
                        currentView.requestLayout();
                    }

                    focusableView.focusChanged(true);
                    view.requestLayout();
                    if (handler != null) {
                        handler.setCur(view);
                    }

                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    /**
     * 当手机实体键被按下的时候回调
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown: " + this.getWindow().getDecorView().findFocus());
        // Every key reaches the update checker first, even before the screen exists; then the
        // KeyHandler may consume it under the activity lock, and otherwise default Activity
        // handling runs.
        blankDoor.onKeyPressed(keyCode);
        if (this.screen == null) {
            return super.onKeyDown(keyCode, event);
        } else {
            synchronized (this) {
                KeyHandler handler = this.screen.getKeyHandler();
                if (handler == null) {
                    return super.onKeyDown(keyCode, event);
                }

                // While the view tagged "s-10086" is current, up, left and right are consumed here
                // and never reach the handler; down and other keys go on.
                if (handler.getCur() != null && "s-10086".equals(handler.getCur().getTag())) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        return true;
                    }
                }
                // An exception from handle is printed and the key falls through to default
                // handling as if unconsumed.
                try {
                    if (handler.handle(keyCode)) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * 退出前清理下载缓存并关闭页面
     */
    public void cleanupAndExit() {
        DownloadManager2.getInstance().reset();
        // forceCleanup starts true and is never reassigned in this class, so this branch always
        // runs whatever the storage state.
        if (!AppConfig.sdcardMounted || !AppConfig.sdcardWritable || forceCleanup) {
            // list gives null when the directory is missing or unreadable; deletion is then
            // skipped but the download records below are still cleared.
            String[] cacheFiles = new File(AppConfig.cacheDir).list();

            //清理逻辑为删除*.apk,*.temp,*.dalsaria
            if (cacheFiles != null && cacheFiles.length != 0) {
                // Only names ending in .apk, .temp or .dalsaria, in any case, are removed; other
                // files stay.
                for (int i = 0; i < cacheFiles.length; ++i) {
                    File f = new File(AppConfig.cacheDir, cacheFiles[i]);
                    if (f.exists()) {
                        // Lowercasing with a fixed locale lets "Game.APK" match ".apk" whatever
                        // the device language is.
                        String fileName = f.getName().toLowerCase(Locale.CHINA);
                        if (fileName.endsWith(".apk") || fileName.endsWith(".temp") || fileName
                                .endsWith(".dalsaria")) {
                            f.delete();
                        }
                    }
                }
            }
            //清理数据库里保存的历史下载纪录
            new DownloadApkDao(getInstance().getApplicationContext()).deleteAll();
        }

        finish();
    }

    //版本号变化时清理上次的缓存数据
    private void checkCacheVersion() {
        // The version code is stored as text under "clear"; a first launch gives null, and that or
        // any change clears the cache, prefixed files included, then stores the new code. Example:
        // stored "12", current 13, so the cache is cleared and "13" is saved.
        String oldCacheVersion = PrefsHelper.getString(this, "clear");
        String currentCacheVersion = String.valueOf(getVersionCode(this));
        if (oldCacheVersion == null || !oldCacheVersion.equals(currentCacheVersion)) {
            clearCache(true);
            PrefsHelper.putString(this, "clear", currentCacheVersion);
        }

    }
    //清理缓存数据,是否删除 dalsaria 开头的文件
    public void clearCache(boolean isClearDalsariaFile) {
        // Deletes every cache entry except the exact names listed, names in ImageCache's kept set,
        // and, unless isClearDalsariaFile, names starting with "dalsaria"; matching is
        // case-sensitive.
        String[] cacheFiles = new File(AppConfig.cacheDir).list();
        // onCreate calls ImageCache.initKeySets before initialize reaches this method.
        HashSet<String> keptKeys = ImageCache.getKeptKeys();
        if (cacheFiles != null && cacheFiles.length != 0) {
            for (int i = 0; i < cacheFiles.length; ++i) {
                // Example: a name with the prefix is kept when isClearDalsariaFile is false; when
                // it is true that name is deleted unless the kept set holds it.
                if (!cacheFiles[i].equals("acc") && !cacheFiles[i].equals("uid") &&
                        !cacheFiles[i].equals("dignore") && !cacheFiles[i].equals("jingpind")
                        && !cacheFiles[i].equals("yingyind") && !cacheFiles[i].equals
                        ("yingyongd") && !cacheFiles[i].equals("youxid") &&
                        (!cacheFiles[i].startsWith("dalsaria") || isClearDalsariaFile) &&
                        !cacheFiles[i].equals("dns") && !cacheFiles[i].equals("gb") && !keptKeys
                        .contains(cacheFiles[i])) {
                    File f = new File(AppConfig.cacheDir, cacheFiles[i]);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }

        }
        //清理数据库里保存的历史下载纪录
        new DownloadApkDao(this).deleteAll();

    }
    //获取 App 版本号
    public static int getVersionCode(Context ctx) {
        // Any failure reading the package info is printed and gives 0, which checkCacheVersion
        // then stores as "0".
        int version;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            version = 0;
        }

        return version;
    }
}
