/*
 * Downloads one byte range of a shared file over HTTP on its own thread and writes it into the
 * file at that range's offset. The range comes from block and threadId, and downLength lets it
 * resume part-way. Progress goes to the owning FileDownloader through append and update, and then
 * to the listener. Other threads control it through the isPause flag with waits on Lock, and
 * through finishThread. On failure downLength becomes -1 so the owner can replace it.
 */
package com.tv.zhuangjibibei.download.filedl.core;

import android.util.Log;

import com.tv.zhuangjibibei.MainActivity;
import com.tv.zhuangjibibei.config.Config;
import com.tv.zhuangjibibei.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {
	private static final String TAG = DownloadThread.class.getSimpleName();
	private URL downUrl;
	private File saveFile;
	/**
	 * Size of each thread's range in bytes; the same value for every thread of one download.
	 */
	private int block; 
	/**
	 * 1-based index that selects which block this thread fetches.
	 */
	private int threadId = -1;
	/**
	 * Bytes of this range already on disk; set to -1 after an exception.
	 */
	private int downLength;
	private boolean finish = false;
	private FileDownloader downloader;
	/**
	 * Volatile because the pause and resume calls run on other threads.
	 */
	private volatile boolean isPause = false;
	private final Object Lock = new Object();
	private DownloadProgressListener listener;

	public DownloadThread(FileDownloader downloader, URL downUrl, File saveFile, int block, int downLength, int threadId, DownloadProgressListener listener) {
		this.downUrl = downUrl;
		this.saveFile = saveFile;
		this.block = block;
		this.downloader = downloader;
		this.threadId = threadId;
		this.downLength = downLength;
		this.listener = listener;
	}

	@Override
	public void run() {
		// A range that is already complete does nothing, so the thread ends at once without
		// changing finish.
		if (downLength < block) {// 未下载完成
			InputStream inStream = null;
			RandomAccessFile threadfile = null;
			try {
				HttpURLConnection http = (HttpURLConnection) downUrl.openConnection();
				http.setConnectTimeout(5 * 1000);
				// When the URL has had its host replaced with a server address, the Host header is
				// added separately.
				if (downUrl.toString().indexOf("app.store.example") < 0) {
					http.addRequestProperty("Host", "app.store.example");
				}
				http.setRequestMethod("GET");
				// Example: block 1000, threadId 2, downLength 300 gives the header
				// bytes=1300-1999.
				int startPos = block * (threadId - 1) + downLength;// 开始位置  
				int endPos = block * threadId - 1;// 结束位置  
				http.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
				http.setRequestProperty("Connection", "Keep-Alive");

				inStream = http.getInputStream();
				byte[] buffer = new byte[1024 * 4];
				int offset = 0;
				threadfile = new RandomAccessFile(this.saveFile, "rw");
				// When either Config flag is false, runs chmod 644 on the file through a separate
				// process; a failure is only printed.
				if(!Config.sdcardExit || !Config.sdCardPer){
					try {
						String command = "chmod 644 " + saveFile.getPath();
						Runtime runtime = Runtime.getRuntime();
						runtime.exec(command);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Writing starts at the range offset, so threads sharing the file never overlap.
				threadfile.seek(startPos);
				int count = 0;
				int len = 0;
				// The finish check lets finishThread stop the loop after the current read.
				while (!this.finish && (offset = inStream.read(buffer)) != -1) { 
					threadfile.write(buffer, 0, offset);
					downLength += offset;
					len += offset;
					// len holds the bytes since the last report; the first read and every
					// twentieth read flush it to the owner, and so does completing the block.
					if(count%20 == 0 || downLength == block ){
						downloader.append(len);
						downloader.update(this.threadId, downLength);
						count = 0;
						this.listener.onDownloadSize(len);
						len = 0;  
					}
					count++;

					// Checked after each write; the wait ends only when resumeThread or
					// finishThread clears isPause and notifies Lock.
					if (isPause) {
						synchronized (Lock) {
							while (isPause) {
								Lock.wait();
							}
						}
					} // 是否暂停
				}
				// Flushes whatever the last batched report left over, which may be 0.
				downloader.append(len);
				downloader.update(this.threadId, downLength);
				this.listener.onDownloadSize(len);
				try {
					inStream.close();
				} catch (Exception e) {
				}

				this.finish = true;// 线程已经完成，标志设置为true
			} catch (IOException e) {
				// Setting -1 is the signal the owner's polling loop uses to start a replacement
				// thread.
				downLength = -1;
				e.printStackTrace();
				listener.onError();
				MainActivity.getInstance().runOnUiThread(new Runnable() {
					public void run() {
						ToastUtils.showToast(MainActivity.getInstance(), "空间不足，请清理后再试");
					}
				});

			} catch (Exception e) {
				downLength = -1;
				e.printStackTrace();
				listener.onError();
			} finally {
				try {
					if (threadfile != null) {
						threadfile.close();
					}
					if (inStream != null) {
						inStream.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	private static void print(String msg) {
		Log.i(TAG, msg);
	}

	/**
	 * 下载线程是否完成
	 * 
	 * @return
	 */
	public boolean isFinish() {
		return finish;
	}

	/**
	 * 结束线程
	 */
	public void finishThread() {
		// Clears the pause first so that a thread blocked in Lock.wait wakes up and sees finish.
		if (isPause) {
			isPause = false; 
			synchronized (Lock) {
				Lock.notifyAll();
			}
		}
		this.finish = true;
	}

	/**
	 * 线程暂停
	 */
	public void pauseThread() {
		this.isPause = true;
	}

	/**
	 * 线程重新开始
	 */
	public void resumeThread() {
		this.isPause = false;
		synchronized (Lock) {
			Lock.notifyAll();
		}
	}

	/**
	 * 已经下载的内容大小
	 */
	public long getDownLength() {
		return downLength;
	}
}
