/*
 * Callbacks for cancel, pause and resume requests, each naming a download by its string key.
 */
package com.tv.zhuangjibibei.download.filedl.receiver;

public interface DownloadActionListener {
    void onCancel(String key, String packageName);
    void onPause(String key);
    void onResume(String key, int state);
}
