/*
 * Callbacks reporting a transfer's starting size, progress lengths, finished file, or failure.
 */
package com.tv.zhuangjibibei.download.filedl.task;

import java.io.File;

public interface ChunkListener {
    void onFinish(File f);
    void onStart(int filesize);
    void onProgress(int len);
    void onFailure();
}
