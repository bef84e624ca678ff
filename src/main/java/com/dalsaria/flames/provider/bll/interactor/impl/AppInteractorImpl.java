/*
 * Builds AppDownloadComb objects that pair an app's install state with its download task. It then
 * carries out the one action that fits the current state: start, pause or resume a download
 * through DownloadManager, install a finished APK, or launch an installed app.
 * requestFormatDownloadComb reuses the existing download entry for the message id when
 * DownloadManager has one, so the comb reflects a download already under way.
 */
package com.dalsaria.flames.provider.bll.interactor.impl;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import com.dalsaria.flames.phrike.core.DownloadManager;
import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.provider.bll.interactor.comb.appcomb.AppDownloadComb;
import com.dalsaria.flames.provider.bll.interactor.contract.AppInteractor;
import com.tv.zhuangjibibei.util.ApkInstaller;
import com.tv.zhuangjibibei.util.PackageUtils;

import java.io.File;

/**
 * 应用状态，使用、下载的Comb封装
 */
public class AppInteractorImpl implements AppInteractor {

    /**
     * ---融合下载任务数据---
     * 消息、和视频、应用列表界面消息数据Comb类构建
     */
    @Override
    public AppDownloadComb requestFormatDownloadComb(Integer msgid,
                                                     String appname,
                                                     String appimg,
                                                     String appver,
                                                     Long length,
                                                     String downurl,
                                                     String packageName,
                                                     Integer appCode) {

        AppDownloadComb downloadComb = new AppDownloadComb(packageName, appCode);

        // The message id, turned into a string, is the download key; the lookup finds an entry
        // only if it was first added under that same id.
        DownloadEntry downloadEntry = DownloadManager
                .getInstance()
                .queryDownloadEntry("" + msgid);

        if (downloadEntry != null) {
            downloadComb.setAppEntity(downloadEntry);
        } else {
            // No existing task, so a fresh entry is made from the given fields; length must not be
            // null since it is unboxed, and it is narrowed to int.
            DownloadEntry newDownloadEntry = new DownloadEntry(
                    msgid + "",
                    appname,
                    packageName,
                    downurl,
                    (int) length.longValue(),
                    appimg,
                    appver,
                    "",
                    "",
                    "",
                    appCode + "");
            // Setting the entry re-derives the display status, so a reused task shows its current
            // download state.
            downloadComb.setAppEntity(newDownloadEntry);
        }

        return downloadComb;
    }

    @Override
    public Observable<AppDownloadComb> autoNetAppOperateObservable(final Context context, final AppDownloadComb downloadComb) {
        // The action runs as a side effect when the item is emitted, on the subscribing thread,
        // and the same comb is passed on unchanged.
        return Observable.just(downloadComb).doOnNext(new Consumer<AppDownloadComb>() {
            @Override
            public void accept(AppDownloadComb downloadComb) {
                autoNetAppOperate(context, downloadComb);
            }
        });
    }

    @Override
    public AppDownloadComb autoNetAppOperate(Context context, AppDownloadComb downloadComb) {
        /**
         * 强更APP点击事件自动化操作安装流程
         */
        switch (downloadComb.appStatus) {
            case notInstalled://未安装=》去下载
            case update://已安装=》有更新=》去下载
                autoOperateDownloadTask(context, downloadComb);
                break;
            //已安装=》点击运行
            case installed:
                run(context, downloadComb.getPackageName());
                break;
        }

        return downloadComb;

    }

    /**
     * 自动化执行下载任务下载中、暂停、开始功能操作
     */
    private AppDownloadComb autoOperateDownloadTask(Context context, AppDownloadComb appDownloadComb) {
        DownloadEntry downloadEntity = appDownloadComb.getAppEntity();
        if (downloadEntity != null) {
            // Acts as a toggle on the current download status: idle adds the task, waiting,
            // resumed or downloading pause it, paused resumes it, and completed installs the file
            // at filePath. Other statuses such as start, connecting, cancelled or error are
            // ignored. The comb's status type is not re-derived here; that happens only when one
            // of its setters runs.
            switch (downloadEntity.status) {
                case idle:
                    DownloadManager.getInstance().add(downloadEntity);
                    break;

                case waiting:
                case resumed:
                case downloading:
                    DownloadManager.getInstance().pause(downloadEntity);
                    break;

                case paused:
                    DownloadManager.getInstance().resume(downloadEntity);
                    break;
                case completed://如果下载完成  执行安装
                    //执行安装
                    ApkInstaller.installApk(context, new File(downloadEntity.filePath),downloadEntity.packName);
                    break;
            }
        }
        return appDownloadComb;
    }

    @Override
    public void install(final Context context, final String packName, final String filePath, final boolean isSilence) {
        // Delegates to ApkInstaller with the given path and package name.
        ApkInstaller.installApk(context, new File(filePath), packName);
    }

    @Override
    public void run(Context context, String packageName) {
        PackageUtils.launchPackage(packageName);
    }
}
