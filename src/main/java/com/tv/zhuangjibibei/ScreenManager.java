/*
 * Keeps one lazily created ScreenManager whose createScreen builds a new HomeLayout from
 * MainActivity's current instance, makes it focusable, requests focus, then loads server hosts and
 * the app list.
 */
package com.tv.zhuangjibibei;

import com.tv.zhuangjibibei.screen.HomeLayout;

public class ScreenManager {
    //单例实例
    private static ScreenManager instance;
    private HomeLayout screen;

    public ScreenManager() {}

    public static ScreenManager getInstance() {
        if(instance == null) {
            instance = new ScreenManager();
        }

        return instance;
    }

    //创建 HomeLayout 对象并加载数据
    public HomeLayout createScreen() {
        this.screen = new HomeLayout(MainActivity.getInstance());
        this.screen.setFocusable(true);
        //通过触摸请求焦点
        this.screen.requestFocusFromTouch();
        this.screen.loadServerHosts();
        this.screen.loadAppList();
        return this.screen;
    }
}
