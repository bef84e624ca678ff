package com.tv.zhuangjibibei.download.filedl.receiver;

/**
 * 网络状态监听器
 */
public interface NetWorkListener {
	/**
	 * 有网络之后立即执行
	 * @param isWifi
	 */
	void onConnected(boolean isWifi);

	/**
	 * 断网之后立即执行
	 */
	void onDisconnected();
}
