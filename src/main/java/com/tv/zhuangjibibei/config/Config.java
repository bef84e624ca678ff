/*
 * Global mutable settings read and written across the app: the local storage root used for images,
 * install and device flags, SD card state, screen resolution (default 1920x1080) and a language
 * index.
 */
package com.tv.zhuangjibibei.config;

public class Config {
	/**
	 * 本地存储的位置
	 */
	public static String SD_PATH;
	/**
	 * 应用静默安装，不弹框
	 */
	public static boolean silenceInstall = true;
	/**
	 * 是否是TCL 
	 * 天语
	 */
	public static boolean tcl;
	/**
	 * sd卡写入权限
	 */
	public static boolean sdCardPer;
	
	//sd 模式
	public static boolean sdcardExit;
	/**
	 * 没有安装器
	 */
	public static boolean noInstaller = false;
	/**
	 * 设备分辨率
	 */
	static public int width = 1920, height = 1080;
    /**
	 * 语言 
	 */
	static public int lang =  0;

    static public boolean adb;
    /**
	 * 无法读取sd卡权限但有adb的情况
	 */
	static public boolean adbfirst = false; 
}
