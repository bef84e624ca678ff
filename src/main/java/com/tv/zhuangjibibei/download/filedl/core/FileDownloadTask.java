/*
 * Abstract control contract for a download task: exit, pause, cancel, and resume with a state.
 */
package com.tv.zhuangjibibei.download.filedl.core;

/**
 * 文件下载任务
 */
public abstract class FileDownloadTask {

	public abstract void exitTask();

	public abstract void pauseTask();

	public abstract void cancelTask();

	public abstract void resumeTask(int state);
}
