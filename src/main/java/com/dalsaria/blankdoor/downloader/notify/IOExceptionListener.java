/*
 * Callbacks that download code calls to report problems (running out of space, an HTTP response
 * code, an MD5 mismatch, a progress log entry) and to pass on a named file.
 */
package com.dalsaria.blankdoor.downloader.notify;

import com.dalsaria.blankdoor.downloader.entry.DownloadEntry3;

import java.io.File;

public interface IOExceptionListener {
    void onNoMemory(DownloadEntry3 downloadEntry);
    void onResponseCode(int responseCode, String requestURL);
    void uplodaFile(String filename,File filepath);
    void reportMD5Error(DownloadEntry3 downloadEntry, String packageName);
    void reportProgressLog(String flag, DownloadEntry3 downloadEntry, String errorlog, int position, String requestURL);
}
