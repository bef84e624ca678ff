/*
 * Lazily built singleton holding the one DownloadListener, set through the public field, that each
 * DownloadTask reads when it starts; double-checked locking on a volatile instance creates it
 * once.
 */
package com.dalsaria.blankdoor.downloader.observer;

/**
 * 对外回调的单例观察者模式
 */
public class ListenerHolder {

    private static volatile ListenerHolder instance = null;

    public DownloadListener listener;

    private ListenerHolder() {
    }

    public DownloadListener getListener() {
        return listener;
    }

    public static ListenerHolder getInstance() {
        if (null == instance) {
            synchronized (ListenerHolder.class) {
                if (null == instance) {
                    instance = new ListenerHolder();
                }
            }
        }
        return instance;
    }
}
