package com.tv.zhuangjibibei.b;

public class AppConfig {
    public static int languageIndex = 0;

    public static boolean autoInstall = true;
    public static boolean silentUninstall = false;

    public static boolean adbConnected;
    public static boolean noInstaller = false;
    public static boolean sdcardMounted;
    public static boolean sdcardWritable;

    public static String cacheDir;

    public static int designWidth = 1920;
    public static int designHeight = 1080;
}
