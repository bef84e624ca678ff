/*
 * Declares the app operations used around an AppDownloadComb: building one from message or list
 * data, acting on it according to its install and download state, launching an installed package
 * and installing an APK file.
 */
package com.dalsaria.flames.provider.bll.interactor.contract;

import android.content.Context;

import io.reactivex.Observable;

import com.dalsaria.flames.provider.bll.interactor.comb.appcomb.AppDownloadComb;

public interface AppInteractor {

    AppDownloadComb requestFormatDownloadComb(Integer id,
                                              String name,
                                              String iconUrl,
                                              String versionName,
                                              Long size,
                                              String downloadUrl,
                                              String packageName,
                                              Integer appCode);

    /**
     * The Observable form wraps the same state-driven operation that autoNetAppOperate performs
     * directly, and emits the comb it was given.
     */
    Observable<AppDownloadComb> autoNetAppOperateObservable(Context context, AppDownloadComb downloadComb);
    AppDownloadComb autoNetAppOperate(Context context, AppDownloadComb downloadComb);

    void run(Context context, String packageName);

    void install(Context context, final String packageName, final String filePath, boolean isSilence);
}
