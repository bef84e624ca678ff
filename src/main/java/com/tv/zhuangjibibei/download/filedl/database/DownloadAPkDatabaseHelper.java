/*
 * Keeps one shared OrmLite SQLite helper for the download log database and hands out a cached DAO
 * for DownloadApkEntity rows. getHelper builds the helper on first use and counts every call,
 * while close only really closes the database, dropping the cached DAO and the helper, once each
 * getHelper call has been matched by a close. A version change makes onUpgrade drop the table and
 * rebuild it, so stored rows do not survive a schema change.
 */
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
 * 下载app的sqlite数据库
 */
public class DownloadAPkDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "downloadapklog.db";
    /**
     * Changing this number runs onUpgrade on existing installs, which discards every stored
     * download record.
     */
    private static final int DATABASE_VERSION = 4;
    private static DownloadAPkDatabaseHelper helper = null;
    private Dao<DownloadApkEntity, Integer> simpleDao = null;
    /**
     * Number of getHelper calls not yet matched by close.
     */
    private final static AtomicInteger usageCounter = new AtomicInteger(0);

    private DownloadAPkDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DownloadAPkDatabaseHelper getHelper(Context context){
        if(helper == null){
            helper = new DownloadAPkDatabaseHelper(context);
        }
        // Counted on every call, not only on creation, so each caller must call close exactly
        // once.
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            Log.i(DownloadAPkDatabaseHelper.class.getName(), "onCreate");
            TableUtils.createTable(connectionSource, DownloadApkEntity.class);
        } catch (SQLException e) {
            Log.e(DownloadAPkDatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(DownloadAPkDatabaseHelper.class.getName(), "onUpgrade");
            // The true flag ignores errors if the table is absent; no rows are carried over to the
            // new table.
            TableUtils.dropTable(connectionSource, DownloadApkEntity.class, true);
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            Log.e(DownloadAPkDatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    public Dao<DownloadApkEntity, Integer> getDownloadAPkEntityDao() throws SQLException{
        if(simpleDao == null){
            simpleDao = getDao(DownloadApkEntity.class);
        }
        return simpleDao;
    }

    @Override
    public void close() {
        // Example: two getHelper calls then one close leaves the count at 1 and the database open;
        // the second close reaches 0 and releases it, so the next getHelper builds a fresh helper.
        if (usageCounter.decrementAndGet() == 0) {
            super.close();
            simpleDao = null;
            helper = null;
        }
    }
}
