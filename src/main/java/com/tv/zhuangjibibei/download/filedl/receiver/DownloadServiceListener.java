package com.tv.zhuangjibibei.download.filedl.receiver;

/**
 * 服务状态监听器
 */
public interface DownloadServiceListener {
	/**
	 * 暂停之后立即执行
	 */
	void onPause(String key);

	/**
	 * 取消之后立即执行
	 */
	void onCancel(String key,String pn);

	/**
	 * 继续
	 * @param state 原状态
	 */
	void onResume(String key,int state);
}
