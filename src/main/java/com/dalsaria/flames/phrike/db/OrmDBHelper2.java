/*
 * SQLiteOpenHelper for a database holding one table derived from DownloadEntry2's annotations.
 * Every column is declared Text, with the first primary-key column as the table's primary key. An
 * upgrade drops the table and creates it again, so stored rows do not survive a version change.
 * Table metadata is computed on first use and kept in a map for later calls.
 */
package com.dalsaria.flames.phrike.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalsaria.flames.phrike.entity.DownloadEntry2;
import com.dalsaria.flames.phrike.helper.AnnotaionHelper;
import com.dalsaria.flames.phrike.helper.AnnotaionHelper.TableColunm;
import com.dalsaria.flames.phrike.helper.AnnotaionHelper.TableInfo;

import java.util.HashMap;
import java.util.Map;

public class OrmDBHelper2 extends SQLiteOpenHelper{
    /**
     * Filled lazily by getDownloadEntryFields, so annotation scanning runs at most once per key.
     */
    private final Map<Class<?>, TableInfo> downloadEntryFields = new HashMap<>();

    public final static String DB_NAME = "dalsaria_phrike_downloader2";
    /**
     * Raising this number makes onUpgrade drop and recreate the table, erasing existing rows.
     */
    public final static int DB_VERSION = 5;

    public final static String TAG = OrmDBHelper2.class.getSimpleName();

    public OrmDBHelper2(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Creation errors are only logged here, so a failure leaves the database without the table
        // instead of failing the open.
        try {
            Log.d(TAG, "onCreate");
            createTableIfNotExists(sqLiteDatabase, DownloadEntry2.class);
        } catch (Exception e) {
            Log.e(TAG, "error", e);
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Unlike onCreate, a failure here is rethrown as a RuntimeException, so opening the
        // database fails.
        try {
            Log.d(TAG, "onUpgrade");
            dropTable(sqLiteDatabase, DownloadEntry2.class);
            onCreate(sqLiteDatabase);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public TableInfo getDownloadEntryFields(Class<?> key) {
        TableInfo temp = downloadEntryFields.get(key);
        if(temp == null) {
            temp = AnnotaionHelper.getTableInfo(DownloadEntry2.class);
            downloadEntryFields.put(key, temp);
        }

        return temp;
    }


    /**
     * For a table T with key k and one other column c this builds "create table if not exists T (
     * k Text primary key ,c Text );". The primary-key column is written first, so it is skipped in
     * the loop.
     */
    private boolean createTableIfNotExists(SQLiteDatabase database, Class<?> key) {
        TableInfo tableInfo = getDownloadEntryFields(key);

        if(tableInfo == null) {
            return false;
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("create table if not exists ").append(tableInfo.tableName).append(" ( ").append(tableInfo.tableColunmPrimary[0].colunmName).append(" Text primary key ,");

            for(TableColunm column : tableInfo.tableColunms) {
                if(!column.primaryKey) {
                    builder.append(column.colunmName).append(" Text,");
                }
            }

            // Drops the trailing comma after the last column, or after the key clause when there
            // are no other columns.
            builder.deleteCharAt(builder.length() - 1);
            builder.append(" );");

            String sql = builder.toString();
            Log.d(TAG, "sql:" + sql);
            database.execSQL(sql);
            return true;
        }
    }

    /**
     * Returns false without touching the database when no table info is available.
     */
    private boolean dropTable(SQLiteDatabase database, Class<?> key) {
        TableInfo tableInfo = getDownloadEntryFields(key);
        if(tableInfo == null) {
            return false;
        } else {
            database.execSQL("drop table if exists " + tableInfo.tableName);
            return true;
        }
    }
}
