package com.dalsaria.blankdoor.downloader.notify;

import com.dalsaria.blankdoor.downloader.entities.DownloadEntry;

import java.io.File;

public interface IOExceptionListener {
    void onNoMemory(DownloadEntry downloadEntry);
    void onResponseCode(int responseCode, String requestURL);
    void uplodaFile(String filename,File filepath);
    void reportMD5Error(DownloadEntry downloadEntry, String packageName);
    void reportProgressLog(String flag, DownloadEntry downloadEntry, String errorlog, int position, String requestURL);
}
