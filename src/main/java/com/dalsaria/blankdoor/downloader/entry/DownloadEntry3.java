/*
 * Record of one download, stored by ORMLite through its @DatabaseField fields, with id as the
 * primary key. tempurl and the pause, cancel and range flags are kept in memory only, and status
 * starts as idle.
 */
package com.dalsaria.blankdoor.downloader.entry;

import com.j256.ormlite.field.DatabaseField;

public class DownloadEntry3 {
    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public String url, reurl, reurl2, packName, md5v, filePath;
    public String tempurl;
    @DatabaseField
    public int currentLength, totalLength, trytimes;
    @DatabaseField
    public float progress;
    public boolean isPaused, isCannceled, isSupportRange;
    @DatabaseField
    public DownloadStatus status = DownloadStatus.idle;

    /**
     * ORMLite needs this no-argument constructor to build objects from rows.
     */
    public DownloadEntry3() {
    }

    public DownloadEntry3(String id, String url, String reurl, String reurl2, String packName, String md5v, int totalLength, String localPath, String name) {
        this.id = id;
        this.url = url;
        this.reurl = reurl;
        this.reurl2 = reurl2;
        this.packName = packName;
        this.md5v = md5v;
        this.totalLength = totalLength;
    }
}
