/*
 * Message download record: a DownloadEntry3 stored in its own ORMLite table and Serializable.
 */
package com.dalsaria.flames.phrike.entity;

import com.dalsaria.blankdoor.downloader.entry.DownloadEntry3;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A message's app download, stored by DBController; the fields are DownloadEntry3's.
 */
@DatabaseTable
public class DownloadEntry extends DownloadEntry3 implements Serializable {

    /**
     * ORMLite needs this no-argument constructor to build objects from rows.
     */
    public DownloadEntry() {
    }

    public DownloadEntry(String id, String name, String packName, String url, int totalLength, String icon,
                         String versionName, String reurl, String reurl2, String md5, String appId) {
        super(id, url, reurl, reurl2, packName, md5, totalLength, null, name);
    }
}
