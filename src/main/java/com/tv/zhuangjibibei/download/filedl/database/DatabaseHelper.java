package com.tv.zhuangjibibei.download.filedl.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 数据库操作类的辅助类主要用于创建表
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	// name of the database file
	private static final String DATABASE_NAME = "downloadapklog.db";

	// any time you make changes to your database objects, you may have to
	// increase the database version
	private static final int DATABASE_VERSION = 4;

	private static final AtomicInteger refCount = new AtomicInteger(0);

	private static DatabaseHelper instance = null;

	// the DAO object we use to access the download records table
	private Dao<DownloadApkEntity, Integer> dao = null;

	/**
	 * 私有化单例模式构造函数
	 * 
	 * @param context
	 */
	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public synchronized static DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context);
		}
		refCount.incrementAndGet();// Increment the reference count
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {

			Log.i(DatabaseHelper.class.getName(), "onCreate");
			TableUtils.createTable(connectionSource, DownloadApkEntity.class);

		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);

		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			Log.i(DatabaseHelper.class.getName(), "onUpgrade");
			TableUtils.dropTable(connectionSource, DownloadApkEntity.class, true);
			// after we drop the old databases, we create the new ones
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the Database Access Object for DownloadApkEntity. It will create it or just give the cached value.
	 */
	public Dao<DownloadApkEntity, Integer> getDownloadApkDao() throws SQLException {
		if (dao == null) {
			dao = getDao(DownloadApkEntity.class);
		}
		return dao;
	}

	/**
	 * Close the database connections and clear any cached DAOs. For use with the singleton class of this Database Helper.
	 */
	@Override
	public void close() {
		synchronized (DatabaseHelper.class) {
			if (refCount.decrementAndGet() == 0) {
				// Only close the db and objects once the use
				// count is decremented to 0 (the last user is done)
				super.close();
				dao = null;
				instance = null;
			}
		}
	}
}
