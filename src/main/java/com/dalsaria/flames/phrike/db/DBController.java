/*
 * Process-wide store for download entries and message history, backed by DAOs that OrmDBHelper
 * hands out per entity class. Most methods are synchronized on the single controller, so reads and
 * writes run one at a time. Failures are caught inside each method and come back as false, null or
 * nothing, never as exceptions. DownloadEntry lookups are by id, by url or by package name.
 */
package com.dalsaria.flames.phrike.db;

import android.database.sqlite.SQLiteDatabase;

import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.blankdoor.downloader.entry.DownloadStatus;
import com.dalsaria.flames.provider.bll.application.ProviderApplication;
import com.dalsaria.flames.provider.dal.db.model.MessageHistory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DBController {

    private OrmDBHelper mDBhelper;
    private SQLiteDatabase mDB;

    /**
     * The helper is built from the application held by ProviderApplication, so that must be set
     * before the first getInstance call; the writable database is opened once here.
     */
    private DBController() {
        mDBhelper = new OrmDBHelper(
                ProviderApplication.getInstance().getApplication());
        mDB = mDBhelper.getWritableDatabase();
    }

    private static DBController instance = null;

    /**
     * The outer null check skips locking once the controller exists; the inner check stops two
     * threads that both saw null from building two controllers.
     */
    public static DBController getInstance() {
        if (instance == null) {
            synchronized (DBController.class) {
                if (instance == null) {
                    instance = new DBController();
                }
            }
        }
        return instance;
    }

     
    /**
     * Same as realNewOrUpdate, but the success flag is dropped.
     */
    public synchronized void newOrUpdate(DownloadEntry object) {
        realNewOrUpdate(object);
    }

    /**
     * Returns false, after printing the stack trace, when the DAO call throws; the entry is
     * written through the DownloadEntry DAO.
     */
    public synchronized boolean realNewOrUpdate(DownloadEntry object) {
        try {
            mDBhelper.getDao(DownloadEntry.class).createOrUpdate(object);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * The cast assumes the DAO returns an ArrayList; any exception, including a failed cast, is
     * swallowed without logging and null is returned.
     */
    public synchronized ArrayList<DownloadEntry> queryAll() {
        ArrayList<DownloadEntry> taskInfoList = null;
        try {
            taskInfoList = (ArrayList<DownloadEntry>) mDBhelper.getDao(
                    DownloadEntry.class).queryForAll();
        } catch (Exception e) { 
        }
        return taskInfoList;
    }


    public synchronized boolean newOrUpdate(MessageHistory object) {
        try {
            mDBhelper.getDao(MessageHistory.class).createOrUpdate(object);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same pattern as queryAll, for MessageHistory rows: null on any failure.
     */
    public synchronized ArrayList<MessageHistory> queryAllMessageHistory() {
        ArrayList<MessageHistory> taskInfoList = null;
        try {
            taskInfoList = (ArrayList<MessageHistory>) mDBhelper.getDao(
                    MessageHistory.class).queryForAll();
        } catch (Exception e) { 
        }
        return taskInfoList;
    }

    /**
     * Returns null both when no row has this id and when the lookup throws, so callers cannot tell
     * the two apart.
     */
    public DownloadEntry queryById(String id) {
        DownloadEntry object = null;
        try {
            object = mDBhelper.getDao(DownloadEntry.class).queryForId(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }


    /**
     * Matches the "url" column exactly; when several rows share a url only the first returned is
     * used; null when none match or the query fails.
     */
    public synchronized DownloadEntry queryByUrl(String url) {
        DownloadEntry object = null;
        try {
            List<DownloadEntry> data = mDBhelper
                    .getDao(DownloadEntry.class).queryForEq("url", url);
            if (data != null && data.size() > 0) {
                object = data.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Linear scan over every stored entry; the first whose packName equals the argument wins,
     * otherwise null.
     */
    public synchronized DownloadEntry findbyp(String packgename) {
        for (DownloadEntry entry : queryAll()) {
            if (entry.packName.equals(packgename)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Looks the entry up by id using the package name; a missing row or failed lookup yields
     * DownloadStatus.idle instead of null.
     */
    public synchronized DownloadStatus findState(String packgename) {
        DownloadEntry entity = queryById(packgename);
        return entity != null ? entity.status : DownloadStatus.idle;
    }

 
 
    /**
     * Deletion failures are printed and otherwise ignored; callers get no result.
     */
    public synchronized void delete(DownloadEntry model) {
        try {
            mDBhelper.getDao(DownloadEntry.class).delete(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Deletes by the history's id rather than by matching the whole object.
     */
    public synchronized void delete(MessageHistory messageHistory) {
        try {
            mDBhelper.getDao(MessageHistory.class).deleteById(messageHistory.id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the DownloadEntry whose id equals threadId; errors are printed only.
     */
    public synchronized void deleteById(String threadId) {
        try {
            mDBhelper.getDao(DownloadEntry.class).deleteById(threadId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
