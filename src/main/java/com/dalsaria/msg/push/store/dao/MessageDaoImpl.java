/*
 * Supplies the hooks declared by BaseDao for the messages table. They turn a cursor into a
 * MessageBean through MessageCursorHelper, turn a bean into full column values or id-only values,
 * and name the table.
 */
package com.dalsaria.msg.push.store.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalsaria.msg.push.store.cursor.MessageCursorHelper;
import com.dalsaria.msg.push.data.local.store.dao.BaseDao;
import com.dalsaria.msg.push.data.local.store.dao.MessageDao;
import com.dalsaria.msg.push.store.entity.MessageBean;

public class MessageDaoImpl extends BaseDao implements MessageDao {

    @Override
    protected Object parseCursor(Cursor cursor) {
        return fromCursor(cursor);
    }

    @NonNull
    @Override
    protected ContentValues toValues(Object entity) {
        // Any entity that is not a MessageBean fails the cast with ClassCastException.
        return toContentValues((MessageBean) entity);
    }

    @Nullable
    @Override
    protected ContentValues toPartialValues(Object entity) {
        // The partial form holds only the id column.
        return toIdValues((MessageBean) entity);
    }

    @NonNull
    @Override
    protected String getTableName() {
        return MessageBean.TABLE_NAME;
    }

    @NonNull
    protected ContentValues toContentValues(MessageBean entity) {
        ContentValues values = new ContentValues();
        // Every table column is written here; appId has no column and is not stored.
        values.put(MessageBean.MID, entity.getMsgId());
        values.put(MessageBean.TYPE, entity.getMsgType());
        values.put(MessageBean.POP_TYPE, entity.getPopType());
        values.put(MessageBean.PACKAGE_NAME, entity.getPackName());
        values.put(MessageBean.DOWNLOAD_URL, entity.getDownUrl());
        values.put(MessageBean.RECOM_TEXT, entity.getText());
        values.put(MessageBean.JUMP_URL, entity.getJumpUrl());
        values.put(MessageBean.APP_INFO, entity.getAppInfo());
        // A null or empty app name is stored as "000", so such a row reads back with appname "000"
        // rather than empty.
        values.put(MessageBean.APP_NAME, entity.getAppNameOrDefault("000"));
        return values;
    }

    @Nullable
    protected ContentValues toIdValues(MessageBean entity) {
        ContentValues values = new ContentValues();
        values.put(MessageBean.MID, entity.getMsgId());
        return values;
    }

    protected MessageBean fromCursor(Cursor cursor) {
        return MessageCursorHelper.fromCursor(cursor);
    }
}
