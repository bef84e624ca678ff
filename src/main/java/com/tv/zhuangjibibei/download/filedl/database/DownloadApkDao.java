/*
 * Wraps the ORMLite DAO for download rows and turns each SQLException into a false return, a null
 * or empty result, or nothing. A download is stored as one row per worker thread, and those rows
 * share appId, packName and URL. The insert helpers create thread rows numbered 1 to threadCount,
 * the progress methods match map keys against row thread IDs, and updateState rewrites the state
 * of every row of one app.
 */
package com.tv.zhuangjibibei.download.filedl.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * the help class of Db.
 */
public class DownloadApkDao {

	/**
	 * Cached DAO taken from the helper singleton; it stays null if the lookup in the constructor
	 * failed.
	 */
	private Dao<DownloadApkEntity, Integer> dao = null;

	public DownloadApkDao(Context context) {
		try {
			// Each construction raises the helper's reference count, and the helper's close() only
			// closes the database once that count drops back to zero.
			DatabaseHelper helper = DatabaseHelper.getInstance(context);
			dao = helper.getDownloadApkDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 插入
	 * 
	 * @param download
	 * @return
	 */
	public boolean insert(DownloadApkEntity download) {
		try {
			// createIfNotExists leaves an existing row with the same id in place, so inserting it
			// again still returns true.
			dao.createIfNotExists(download);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 更新项目
	 * 
	 * @param download
	 * @return
	 */
	public boolean update(DownloadApkEntity download) {
		try {
			dao.update(download);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 删除
	 * 
	 * @param download
	 * @return
	 */
	public boolean delete(DownloadApkEntity download) {
		try {
			dao.delete(download);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 删除所有数据
	 * 
	 * @return
	 */
	public boolean deleteAll() {
		try {
			// Rows are removed one by one through delete(), which swallows its own failures, so
			// true only means the list could be read.
			List<DownloadApkEntity> list = dao.queryForAll();
			for (DownloadApkEntity download : list) {
				delete(download);
			}
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void deleteByField(String field, Object value) {
		try {
			// Removes every row whose column named by field equals value, for example all thread
			// rows of one packName at once.
			DeleteBuilder<DownloadApkEntity, Integer> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().eq(field, value);
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<DownloadApkEntity> queryByField(String field, Object value) {
		try {
			// On a SQL failure this returns null rather than an empty list.
			return dao.queryForEq(field, value);
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * Maps thread ID to download length for the rows matching field = value and skips rows with
	 * thread ID 0. For example, rows (1, 500) and (2, 300) give {1=500, 2=300}. If the query
	 * yields null, the loop throws into the catch-all and the empty map is returned.
	 */
	public Map queryThreadProgress(String field, Object value) {
		Map map = null;
		List<DownloadApkEntity> entities = null;
		try {
			entities = queryByField(field, value);
			map = new HashMap();

			for (DownloadApkEntity entity : entities) {
				if (entity.getThreadId() != 0)
					map.put(entity.getThreadId(), entity.getDownloadLength());
			}
		} catch (Exception e) {

		} finally {
			if (entities != null)
				entities.clear();
		}
		return map;
	}

	public void updateProgress(Map<Integer, Integer> map, String downloadUrl, int filesize, int appId, String packName) {
		try {
			// Rows are found by packName alone. For each map entry, the first row with that thread
			// ID gets the new length and filesize, and an entry with no matching row is skipped.
			List<DownloadApkEntity> entities = queryByField("packName", packName);
			for (Map.Entry<Integer, Integer> entry : map.entrySet()) {

				int threadId = entry.getKey();
				for (DownloadApkEntity entity : entities) {

					if (entity.getThreadId() == threadId) {
						entity.setDownloadLength(entry.getValue());
						entity.setFileLength(filesize);
						dao.update(entity);
						break;
					}
				}
			}
		} catch (SQLException e) {
		}
	}

	/**
	 * Same matching as updateProgress, but on any column, and the file length is left unchanged.
	 */
	public void updateProgressByField(String field, Object value, Map<Integer, Integer> map) {
		try {
			List<DownloadApkEntity> entities = queryByField(field, value);
			for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
				int threadId = entry.getKey();
				for (DownloadApkEntity entity : entities) {
					if (entity.getThreadId() == threadId) {
						entity.setDownloadLength(entry.getValue());
						dao.update(entity);
						break;
					}
				}
			}
		} catch (SQLException e) {
		}
	}

	/**
	 * 插入下载线程的信息
	 */
	public void insertDownloadThreads(String downloadUrl, int appId, String packName, int threadCount, boolean isSilentInstall) {
		// Thread IDs run from 1 to threadCount, so a threadCount of 2 writes rows 1 and 2, both in
		// the downloading state.
		int threadId = 1;
		while (threadId <= threadCount) {
			try {

				insert(new DownloadApkEntity(appId, threadId, 0, 0, downloadUrl, DownloadApkEntityDao.STATE_DOWNLOADING, packName, isSilentInstall));

				threadId++;
			} catch (Exception e) {
				break;
			}
		}
	}

	/**
	 * 插入等待线程的信息
	 */
	public void insertWaitingThreads(String downloadUrl, int appId, String packName, int threadCount, boolean isSilentInstall) {
		// Same rows as insertDownloadThreads but in the waiting state; startNextWaiting later
		// switches them with updateState.
		int i = 1;
		while (i <= threadCount) {
			try {
				insert(new DownloadApkEntity(appId, i, 0, 0, downloadUrl, DownloadApkEntityDao.STATE_WAITING, packName, isSilentInstall));
				i++;
			} catch (Exception e) {
				break;
			}
		}
	}

	/**
	 * Synchronized so that two state changes for the same app don't interleave their per-row
	 * updates.
	 */
	public synchronized void updateState(int appId, int state) {
		List<DownloadApkEntity> entities = queryByField("appId", appId);
		if (entities != null && entities.isEmpty() == false) {
			for (DownloadApkEntity entity : entities) {
				entity.setState(state);
				update(entity);
			}
		}
	}

}
