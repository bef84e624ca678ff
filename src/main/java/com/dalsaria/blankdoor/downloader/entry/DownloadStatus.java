/*
 * States in a download entry's lifecycle; a new entry starts as idle.
 */
package com.dalsaria.blankdoor.downloader.entry;

public enum DownloadStatus {
    idle, start, waiting, connecting, downloading, pauseding, paused, resumed, cancelled, completed, error
}
