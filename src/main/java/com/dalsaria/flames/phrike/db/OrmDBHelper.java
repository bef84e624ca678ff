/*
 * Opens the phrike SQLite database through ORMLite and creates both tables when the database is
 * first created. It hands out DAOs that all share one connection source, which is built lazily.
 */
package com.dalsaria.flames.phrike.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Holds the download entries and the message history. getDao is keyed by String ids, which
 * DBController relies on.
 */
public class OrmDBHelper extends SQLiteOpenHelper {

    private final static String DB_NAME = "dalsaria_phrike_downloader";
    private final static int DB_VERSION = 1;

    /**
     * Built on the first getDao and reused by every DAO after that.
     */
    private AndroidConnectionSource connectionSource;

    public OrmDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // getWritableDatabase is still running here, so the tables go through this db
        AndroidConnectionSource source = new AndroidConnectionSource(db);
        try {
            TableUtils.createTable(source, DownloadEntry.class);
            TableUtils.createTable(source, MessageHistory.class);
        } catch (SQLException e) {
            // A failed table creation is rethrown unchecked, so opening the database fails instead
            // of going on without that table.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Synchronized, so concurrent first calls still build only one connection source.
     */
    public synchronized <T> Dao<T, String> getDao(Class<T> clazz) throws SQLException {
        if (connectionSource == null) {
            // This source wraps the helper itself, so it opens the database on demand, which runs
            // onCreate the first time.
            connectionSource = new AndroidConnectionSource(this);
        }
        return DaoManager.createDao(connectionSource, clazz);
    }
}
