/*
 * Tracks one app's combined install and download state and turns it into a single display status.
 * The install state is read once in the constructor from AppStatusUtil. After that, setting the
 * download entry, the installing flag or the install-waiting flag re-runs callAppStatusChanged.
 * That method picks an EmAppStatusType from the install state and the flags, and falls back to the
 * DownloadEntry status when no flag decides. getAppStatusStr then returns either an override text,
 * such as the formatted download progress, or the chosen type's own text.
 */
package com.dalsaria.flames.provider.bll.interactor.comb.appcomb;

import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.provider.dal.util.AppStatusUtil;

import java.io.Serializable;

public class AppDownloadComb implements Serializable {

    /**
     * Computed once in the constructor; setPackageName and setAppCode do not recompute it, and
     * nothing in this class reassigns it afterwards.
     */
    public AppStatus appStatus = AppStatus.unknown;

    DownloadEntry appEntity;
    /**
     * Stays IDEL until a rule in callAppStatusChanged or callAppDownloadStatus picks another type;
     * an unknown install state, for example, matches no switch case and leaves it IDEL.
     */
    EmAppStatusType emAppStatusType = EmAppStatusType.IDEL;
    private String packageName;
    private int appCode;
    boolean isInstalling;
    boolean isUninstalling;
    private boolean isInstallWaiting;
    /**
     * Override shown instead of the type's own text; only the two-argument setEmAppStatusType
     * makes it non-null, and the one-argument form clears it so a stale progress string is not
     * shown once the download leaves the downloading state.
     */
    private String statusText;

    public DownloadEntry getAppEntity() {
        return appEntity;
    }

    public void setAppEntity(DownloadEntry appEntity) {
        this.appEntity = appEntity;
        callAppStatusChanged();
    }

    public void setInstalling(boolean installing) {
        isInstalling = installing;
        callAppStatusChanged();
    }

    public void setInstallWaiting(boolean installWaiting) {
        isInstallWaiting = installWaiting;
        callAppStatusChanged();
    }

    public AppDownloadComb(String packageName, int appCode) {
        // Runs after the field initializers, so the flags are false and appEntity is null when
        // callAppStatusChanged runs below; a not-installed or update app therefore keeps IDEL
        // until setAppEntity is called, while an installed app becomes INSTALLED_RUN.
        appStatus = AppStatusUtil.getAppStatus(packageName, appCode);
        this.packageName = packageName;
        this.appCode = appCode;

        callAppStatusChanged();
    }

    public void setEmAppStatusType(EmAppStatusType type) {
        this.emAppStatusType = type;
        this.statusText = null;
    }

    public void setEmAppStatusType(EmAppStatusType type, String str) {
        this.emAppStatusType = type;
        this.statusText = str;
    }

    public String getAppStatusStr() {
        return statusText != null ? statusText : this.emAppStatusType.text;
    }

    public EmAppStatusType getEmAppStatusType() {
        return emAppStatusType;
    }

    /**
     * Priority differs by install state: for notInstalled, installing beats install-waiting, which
     * beats the download status; update adds uninstalling between install-waiting and the download
     * status; installed shows uninstalling or else INSTALLED_RUN. unknown matches no case and
     * leaves the current type untouched.
     */
    private void callAppStatusChanged() {
        switch (appStatus) {
            case notInstalled:
                if (isInstalling) {
                    setEmAppStatusType(EmAppStatusType.INSTALLING);
                } else if (isInstallWaiting) {
                    setEmAppStatusType(EmAppStatusType.INSTALL_WAITING);
                } else {
                    callAppDownloadStatus(appEntity);
                }

                break;
            case update:
                if (isInstalling) {
                    setEmAppStatusType(EmAppStatusType.INSTALLING);
                } else if (isInstallWaiting) {
                    setEmAppStatusType(EmAppStatusType.INSTALL_WAITING);
                } else if (isUninstalling) {
                    setEmAppStatusType(EmAppStatusType.UNINSTALLING);
                } else {
                    callAppDownloadStatus(appEntity);
                }

                break;

            case installed:
                if (isUninstalling) {
                    setEmAppStatusType(EmAppStatusType.UNINSTALLING);
                } else {
                    setEmAppStatusType(EmAppStatusType.INSTALLED_RUN);
                }
                break;
        }
    }

    private void callAppDownloadStatus(DownloadEntry appEntity) {
        // With a null entry nothing is set, so the previous type stays.
        if (appEntity != null) {
            switch (appEntity.status) {
                case start:
                    setEmAppStatusType(EmAppStatusType.DOWNLOAD_START);
                    break;
                case idle:
                    // An idle entry for an app that has an update shows INSTALLED_UPDATE rather
                    // than DOWNLOAD_IDEL.
                    if (appStatus == AppStatus.update) {
                        setEmAppStatusType(EmAppStatusType.INSTALLED_UPDATE);
                    } else {
                        setEmAppStatusType(EmAppStatusType.DOWNLOAD_IDEL);
                    }
                    break;
                case waiting:
                    setEmAppStatusType(EmAppStatusType.DOWNLOAD_WAITING);
                    break;
                case connecting:
                    setEmAppStatusType(EmAppStatusType.DOWNLOAD_CONNECTING);
                    break;
                case downloading:
                    // Example: progress 42.5 with the format "%.2f%s" and the "%" argument gives
                    // the override text "42.50%".
                    setEmAppStatusType(EmAppStatusType.DOWNLOAD_DOWNLOADING,
                            String.format(downloadProgressFormat(), appEntity.progress, "%"));
                    break;
                case paused:
                    setEmAppStatusType(EmAppStatusType.DOWNLOAD_PAUSED);
                    break;
                case pauseding:
                    setEmAppStatusType(EmAppStatusType.DOWNLOAD_PAUSING);
                    break;
                case resumed:
                    setEmAppStatusType(EmAppStatusType.DOWNLOAD_RESUMED);
                    break;
                case cancelled:
                    setEmAppStatusType(EmAppStatusType.DOWNLOAD_CANCELLED);
                    break;
                case completed:
                    setEmAppStatusType(EmAppStatusType.DOWNLOAD_COMPLETED);
                    break;
                case error:
                    setEmAppStatusType(EmAppStatusType.DOWNLOAD_ERROR);
                    break;

                default:
                    setEmAppStatusType(EmAppStatusType.UNKNOW);
                    break;
            }
        }
    }

    public String downloadProgressFormat() {
        return "%.2f%s";
    }

    public int getDownloadProgress() {
        // The cast truncates toward zero, so 42.9 gives 42; with no entry it reports 0.
        return appEntity == null ? 0 : (int) appEntity.progress;
    }

    public enum AppStatus {
        notInstalled,//未安装
        update,//已安装,有更新
        installed,//已安装
        unknown
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getAppCode() {
        return appCode;
    }

    public void setAppCode(int appCode) {
        this.appCode = appCode;
    }

    @Override
    public String toString() {
        return "AppDownloadComb{" +
                "appEntity=" + appEntity +
                ", emAppStatusType=" + emAppStatusType +
                '}';
    }
}
