/*
 * Callback contract for a download: total size at start, byte counts, finished file, failure.
 */
package com.tv.zhuangjibibei.download.filedl.core;

import java.io.File;

/**
 * 下载进度监听接口
 */
public interface DownloadProgressListener {
	public void onStart(int size);

	public void onDownloadSize(int size);

	public void onEnd(File downloadFile);
	
	public void onError();
}
