/*
 * ORMLite row for one download thread of an app, recording how many bytes that thread has fetched
 * out of the file length, its URL, state and target package. Only downloadLength, fileLength and
 * state can change after construction, through their setters.
 */
package com.tv.zhuangjibibei.download.filedl.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 下载记录，每个下载线程一行
 */
@DatabaseTable
public class DownloadApkEntity {

	/**
	 * Assigned by ORMLite when the row is created; an entity built with the field constructor
	 * holds 0 until then.
	 */
	@DatabaseField(generatedId = true) private int id;
	@DatabaseField private int appId;
	/**
	 * Together with appId, identifies which thread's progress this row holds.
	 */
	@DatabaseField private int threadId;
	@DatabaseField private int downloadLength;
	@DatabaseField private int fileLength;
	@DatabaseField private String downloadUrl;
	@DatabaseField private int state;
	@DatabaseField private String packName;
	@DatabaseField private boolean noinstall;

	/**
	 * ORMLite needs a no-argument constructor to build the objects it reads back.
	 */
	public DownloadApkEntity() {
	}

	public DownloadApkEntity(int appId, int threadId, int downloadLength, int fileLength, String downloadUrl,
			int state, String packName, boolean noinstall) {
		this.appId = appId;
		this.threadId = threadId;
		this.downloadLength = downloadLength;
		this.fileLength = fileLength;
		this.downloadUrl = downloadUrl;
		this.state = state;
		this.packName = packName;
		this.noinstall = noinstall;
	}

	public int getAppId() {
		return appId;
	}

	public int getThreadId() {
		return threadId;
	}

	public int getDownloadLength() {
		return downloadLength;
	}

	public void setDownloadLength(int downloadLength) {
		this.downloadLength = downloadLength;
	}

	public int getFileLength() {
		return fileLength;
	}

	public void setFileLength(int fileLength) {
		this.fileLength = fileLength;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getPackName() {
		return packName;
	}
}
