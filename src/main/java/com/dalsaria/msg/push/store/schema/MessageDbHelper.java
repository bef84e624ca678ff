/*
 * Opens the message database at schema version 4 and creates the messages table. On any upgrade
 * the table is dropped and rebuilt empty, so stored messages are lost. Errors while creating the
 * table are swallowed.
 */
package com.dalsaria.msg.push.store.schema;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalsaria.msg.push.store.entity.MessageBean;

public class MessageDbHelper extends SQLiteOpenHelper {
    public MessageDbHelper(Context context) {
        // Raising the version number makes existing databases run onUpgrade.
        super(context, ".D2C593128F43E2D009A968D7C663FCC8", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Any failure here is swallowed, so opening the database does not fail even when the
            // table is not created.
            createTables(db);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is dropped before being rebuilt, whatever the old and new versions are.
        db.execSQL("DROP TABLE IF EXISTS " + MessageBean.TABLE_NAME);
        onCreate(db);
    }

    private void createTables(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // downurl and jumpurl are NOT NULL, so inserting a bean with either value null fails. id
        // is the primary key, so a second row with the same msgId conflicts. There is no appid
        // column.
        sb.append(buildCreateTableSql(MessageBean.TABLE_NAME)).append("\n").
                append("(\n").append(MessageBean.MID).append(" long PRIMARY KEY NOT NULL, \n").
                append(MessageBean.TYPE).append(" int, \n").
                append(MessageBean.POP_TYPE).append(" text, \n").
                append(MessageBean.PACKAGE_NAME).append(" text, \n").
                append(MessageBean.RECOM_TEXT).append(" text, \n").
                append(MessageBean.DOWNLOAD_URL).append(" text NOT NULL, \n").
                append(MessageBean.JUMP_URL).append(" text NOT NULL, \n").
                append(MessageBean.APP_INFO).append(" text, \n").
                append(MessageBean.APP_NAME).append(" text \n").
                append(")");
        executeSql(db, sb.toString());
    }

    private void executeSql(SQLiteDatabase db, String sql) {
        db.execSQL(sql);
    }

    private String buildCreateTableSql(String tableName) {
        return "CREATE TABLE IF NOT EXISTS " + tableName;
    }
}
