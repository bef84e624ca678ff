/*
 * Callbacks for a final MD5 mismatch and for low space or a missing file.
 */
package com.dalsaria.blankdoor.downloader.observer;

import com.dalsaria.blankdoor.downloader.entry.DownloadEntry3;

import java.io.File;

/**
 * 对外回调接口
 */
public interface DownloadListener {
    void onMd5Error(String downloadUrl, File cachedFile);
    void onNoMemory(DownloadEntry3 entry);
}
