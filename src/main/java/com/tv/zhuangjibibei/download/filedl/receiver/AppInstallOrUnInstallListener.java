package com.tv.zhuangjibibei.download.filedl.receiver;

/**
 * 应用安装卸载相关广播监听
 */
public interface AppInstallOrUnInstallListener {
	/**
	 * 卸载
	 */
	void unInstall(String packName);
	
	/**
	 * 安装
	 */
	void install(String packName,boolean isAdd);
}
