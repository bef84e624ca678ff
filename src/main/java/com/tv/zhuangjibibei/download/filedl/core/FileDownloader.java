/*
 * Runs a multi-threaded download of an APK into a .temp file and keeps its per-thread progress in
 * a DownloadApkEntityDao. The constructor picks a reachable server, reads the content length,
 * loads saved progress and computes the block size. download then starts a DownloadThread for each
 * unfinished range and polls every second until all of them finish or the task is cancelled.
 * DownloadThreads report through append and update, and the counters are shared across threads.
 * pauseTask, resumeTask and cancelTask act through the isPause and isCancel flags and the threads'
 * own controls, and they write the state to the database.
 */
package com.tv.zhuangjibibei.download.filedl.core;

import android.content.Context;

import com.tv.zhuangjibibei.download.filedl.database.DownloadApkEntityDao;
import com.tv.zhuangjibibei.screen.HomeLayout;
import com.tv.zhuangjibibei.util.PackageUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader {
	private Context context;
	private int mAppId;
	private String downloadUrl;
	private String fileName;
	private String packName;
	private HashMap<String, String> map;
	private DownloadApkEntityDao dao;
	private URL url;
	/**
	 * Byte total kept through append, seeded from saved progress; pause, resume and download's
	 * return value use it.
	 */
	private int downloadSize = 0;
	/**
	 * Byte total reported to the listener; guarded by mLock.
	 */
	private int downloadedSize = 0;
	private int fileSize = 0;
	private int block;
	private DownloadThread[] threads;
	private File saveFile;
	/**
	 * Maps threadId (1-based) to bytes downloaded in that thread's range; this is what gets
	 * persisted.
	 */
	private Map<Integer, Integer> data = new ConcurrentHashMap<Integer, Integer>();
	private boolean isCancel = false;
	private boolean isPause = false;
	private final Object mLock = new Object();

	/**
	 * Reads the keys downloadurl, appId and packName from map; any failure, including a non-200
	 * response or unknown length, is rethrown as a RuntimeException.
	 */
	public FileDownloader(Context context, String path, int threadNum, HashMap<String, String> map) {
		try {
			this.context = context;
			this.map = map;
			this.downloadUrl = map.get("downloadurl");
			this.mAppId = Integer.parseInt(map.get("appId"));
			this.packName = map.get("packName");
			this.fileName = PackageUtils.getApkFileName(this.downloadUrl).replace(".apk", ".temp");
			this.dao = new DownloadApkEntityDao(context);
			// Falls back to the original URL when no alternative server answers.
			this.url = chooseIp(downloadUrl);
			if (null == url) {
				url = new URL(downloadUrl);
			}
			try {
				File mDir = new File(path);
				if (!mDir.exists()) {
					mDir.mkdirs();
				}
			} catch (Exception e) {
				return;
			}
			threads = new DownloadThread[threadNum];
			HttpURLConnection mConnection = (HttpURLConnection) this.url.openConnection();
			mConnection.setConnectTimeout(5 * 1000);
			mConnection.setRequestMethod("GET");
			mConnection.addRequestProperty("Host", "app.store.example");
			mConnection.setRequestProperty("Accept-Language", "zh-CN");
			mConnection.setRequestProperty("Referer", downloadUrl);
			mConnection.setRequestProperty("Charset", "UTF-8");
			mConnection.setRequestProperty("Connection", "Keep-Alive");
			mConnection.connect();
			if (mConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("server no response");
			}
			this.fileSize = mConnection.getContentLength();
			mConnection.disconnect();
			if (this.fileSize <= 0) {
				throw new RuntimeException("Unkown file size ");
			}
			this.saveFile = new File(path, fileName);
			// Saved progress is looked up by download URL, so restarting the same URL resumes
			// where it stopped.
			Map<Integer, Integer> logdata = this.dao.getFilePauseData("downloadUrl", downloadUrl);
			if (logdata.size() > 0) {
				for (Map.Entry<Integer, Integer> entry : logdata.entrySet()) {
					data.put(entry.getKey(), entry.getValue());
				}
			}
			// The saved totals count only if there is one entry per thread; otherwise download
			// resets every thread to 0.
			if (this.data.size() == this.threads.length) {
				for (int i = 0; i < this.threads.length; i++) {
					downloadSize += data.get(i + 1);
				}
			}
			// Rounds up so the blocks cover the file. Example: fileSize 10 with 3 threads gives
			// block 4, so the ranges start at 0, 4 and 8.
			this.block = (this.fileSize % this.threads.length) == 0 ? this.fileSize / this.threads.length : this.fileSize / this.threads.length + 1;
			this.dao.insertOrUpdateData(data, downloadUrl, fileSize, mAppId, packName);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 获取文件名
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * 获取线程数
	 */
	public int getThreadSize() {
		return threads.length;
	}

	/**
	 * 获取下载文件
	 */
	public File getDownLoadFile() {
		return saveFile;
	}

	/**
	 * 获取文件大小
	 */
	public int getFileSize() {
		return this.fileSize;
	}

	/**
	 * 累计已下载大小
	 */
	protected synchronized void append(int size) {
		downloadSize += size;
	}

	/**
	 * 更新指定线程最后下载的位置
	 */
	protected synchronized void update(int threadId, int pos) {
		// Every call stores the whole position map under appId, which lets a later run resume.
		this.data.put(threadId, pos);
		this.dao.updateDownloadingPrecessData("appId", mAppId, data);

	}

	/**
	 * 获取下载状态
	 * 
	 * @return
	 */
	public synchronized int getState() {
		return dao.queryState("appId", mAppId);
	}

	/**
	 * Tries each non-empty entry of HomeLayout.sServerHosts in order by swapping it into the URL's
	 * host, and returns the first URL that answers HTTP 200, or null.
	 */
	private URL chooseIp(String code_url) {
		try {
			URL result = null;
			String[] ip = HomeLayout.sServerHosts;
			if (null == ip)
				return null;
			int len = ip.length;
			for (int i = 0; i < len; i++) {
				if (null == ip[i] || 0 >= ip[i].length())
					continue;

				String u = code_url.replace("app.store.example", ip[i]);
				result = isConnect(u);
				if (null != result)
					return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the URL only when a request with the original Host header gets HTTP 200; exceptions
	 * give null.
	 */
	synchronized private URL isConnect(String url) {
		if (null != url && 0 < url.length()) {
			URL result = null;
			try {
				result = new URL(url);
				HttpURLConnection con = (HttpURLConnection) result
						.openConnection();
				con.addRequestProperty("Host", "app.store.example");
				int code = con.getResponseCode();
				con.disconnect();
				if (code == HttpURLConnection.HTTP_OK)
					return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 开始下载文件
	 * 
	 * @param listener
	 *            监听下载数量的变化
	 * @return 已下载文件大小
	 */
	public int download(final DownloadProgressListener listener) {
		// Presizes the file to fileSize so that each thread can seek into its range before earlier
		// ranges exist.
		try {
			RandomAccessFile randOut = new RandomAccessFile(this.saveFile, "rw");
			if (this.fileSize > 0) {
				randOut.setLength(this.fileSize);
			}
			randOut.close();
			if (listener != null) {
				listener.onStart(this.fileSize);
			}

			if (null == this.url) {
				this.url = chooseIp(this.downloadUrl);
				if (null == url) {
					this.url = new URL(this.downloadUrl);
				}
			}

			// A saved map with the wrong number of entries is replaced by zeroed positions for
			// threads 1 to n.
			if (this.data.size() != this.threads.length) {
				this.data.clear();
				for (int i = 0; i < this.threads.length; i++) {
					this.data.put(i + 1, 0);
				}
			}
			for (int i = 0; i < this.threads.length; i++) {
				// 通过特定的线程ID获取该线程已经下载的数据长度
				int downLength = this.data.get(i + 1);
				synchronized (mLock) {
					downloadedSize += downLength;
				}
				// 判断线程是否已经完成下载,否则继续下载
				if (downLength < Math.min(this.block, this.fileSize - this.block * i) && downloadSize < this.fileSize) {
					// A thread starts only if its range is unfinished and the total is not yet
					// complete. The last range is shorter: with fileSize 10 and block 4, thread 3
					// expects min(4, 10-8) = 2 bytes.
					this.threads[i] = new DownloadThread(this, this.url, this.saveFile, this.block, downLength, i + 1, new DownloadProgressListener() {

						public void onDownloadSize(int size) {
							synchronized (mLock) {
								downloadedSize += size;
								listener.onDownloadSize(downloadedSize);
								// The second test makes onEnd fire once: only on the report that
								// first reaches fileSize.
								if (downloadedSize >= fileSize && downloadedSize - size < fileSize) {
									listener.onEnd(saveFile);
									if (!isCancel) {
										dao.updateState(mAppId, DownloadApkEntityDao.STATE_DONE);
									} else {
										dao.deleteForEq("appId", mAppId);
									}
								}
							}
						}

						public void onStart(int fileSize) {
						}

						public void onEnd(File downloadFile) {

						}

						@Override
						public void onError() {
							listener.onError();
						}
					});
					this.threads[i].start();
				} else {
					// A null slot marks a range that needs no thread; the polling loop and control
					// methods skip it.
					this.threads[i] = null;
				}
			}
			// Reports progress restored from saved data; an already complete file ends at once.
			if (listener != null) {
				listener.onDownloadSize(downloadedSize);
				if (downloadedSize >= fileSize) {
					listener.onEnd(saveFile);
				}
			}
			this.dao.insertOrUpdateData(this.data, this.downloadUrl, this.fileSize, this.mAppId, this.packName);
			boolean notFinished = true;// 下载未完成
			while (notFinished && !isCancel) {// 循环判断所有线程是否完成下载
				// While paused the loop only sleeps, so failures are not detected or restarted.
				if (isPause) {
					Thread.sleep(1000);
					continue;
				}
				Thread.sleep(1000);
				notFinished = false;// 假定全部线程下载完成
				for (int i = 0; i < this.threads.length; i++) {
					if (this.threads[i] != null && !this.threads[i].isFinish()) {// 如果发现线程未完成下载
						notFinished = true;// 设置标志为下载没有完成
					}
					// 如果下载失败,再重新下载
					if (this.threads[i] != null && this.threads[i].getDownLength() < 0) {
						// A failed thread is replaced by one that resumes from the last position
						// saved through update.
						this.threads[i] = new DownloadThread(this, this.url, this.saveFile, this.block, this.data.get(i + 1), i + 1, new DownloadProgressListener() {
							public void onDownloadSize(int size) {
								synchronized (mLock) {
									downloadedSize += size;
									listener.onDownloadSize(downloadedSize);
									if (downloadedSize >= fileSize && downloadedSize - size < fileSize) {
										listener.onEnd(saveFile);
										if (!isCancel) {
											dao.updateState(mAppId, DownloadApkEntityDao.STATE_DONE);
										} else {
											dao.deleteForEq("appId", mAppId);
										}
									}
								}
							}

							public void onStart(int fileSize) {
							}

							public void onEnd(File downloadFile) {

							}

							@Override
							public void onError() {
								listener.onError();
							}
						});
						this.threads[i].start();
					}
				}
				if (!notFinished)
					break;
			}
		} catch (Exception e) {
			if (listener != null) {
				listener.onError();
			}
		}

		return this.downloadSize;
	}

	/**
	 * Setting isCancel ends download's polling loop; the threads are stopped, then the file and
	 * its database row are removed.
	 */
	public void cancelTask() {
		isCancel = true;
		for (int i = 0; i < this.threads.length; i++) {
			if (null != this.threads[i] && !this.threads[i].isFinish()) {
				this.threads[i].finishThread();
				this.threads[i] = null;
			}
		}
		if (null != saveFile && saveFile.exists())
			saveFile.delete();
		dao.deleteForEq("appId", mAppId);

	}

	public void pauseTask() {
		// A finished download is only marked done rather than paused.
		if (downloadSize == fileSize) {
			dao.updateState(mAppId, DownloadApkEntityDao.STATE_DONE);
			return;
		}
		isPause = true;
		for (int i = 0; i < this.threads.length; i++) {
			if (null != this.threads[i] && !this.threads[i].isFinish()) {
				this.threads[i].pauseThread();
			}
		}
		dao.updateState(mAppId, DownloadApkEntityDao.STATE_PAUSE);
	}

	/**
	 * The state argument is stored as given once unfinished threads are woken.
	 */
	public void resumeTask(int state) {
		if (downloadSize == fileSize) {
			dao.updateState(mAppId, DownloadApkEntityDao.STATE_DONE);
			return;
		}
		isPause = false;
		for (int i = 0; i < this.threads.length; i++) {
			if (null != this.threads[i] && !this.threads[i].isFinish()) {
				this.threads[i].resumeThread();
			}
		}
		dao.updateState(mAppId, state);
	}

	public HashMap<String, String> getMap() {
		return this.map;
	}

}
