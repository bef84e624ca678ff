/*
 * Static helpers for reading message rows. closeQuietly closes a cursor and swallows any error.
 * fromCursor copies the current row into a MessageBean by looking up each column by name.
 */
package com.dalsaria.msg.push.store.cursor;

import android.database.Cursor;
import android.support.annotation.Nullable;

import com.dalsaria.msg.push.store.entity.MessageBean;

public final class MessageCursorHelper {

    private static final String TAG = MessageCursorHelper.class.getSimpleName();

    private MessageCursorHelper() {
    }

    /**
     * Accepts a null or already closed cursor, and ignores any Throwable from close so cleanup
     * cannot throw.
     */
    public static void closeQuietly(Cursor cursor) {
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Returns null when the cursor is null or has no rows. It reads the row the cursor already
     * points at and never moves the cursor, so the caller positions it first. A column missing
     * from the projection has index -1 and leaves the bean's default value. SQL NULL becomes 0 for
     * the numeric fields and null for the string fields. appid is not read, so it stays null.
     */
    @Nullable
    public static MessageBean fromCursor(@Nullable Cursor cursor) {
        MessageBean result = null;
        if (cursor != null && cursor.getCount() > 0) {
            result = new MessageBean();
            int index = cursor.getColumnIndex(MessageBean.MID);
            if (-1 != index) {
                // A NULL id becomes 0L, the same value as the field's default.
                result.setMsgId((cursor.isNull(index) ? 0L : cursor.getLong(index)));
            }
            index = cursor.getColumnIndex(MessageBean.TYPE);
            if (-1 != index) {
                result.setMsgType(cursor.isNull(index) ? 0 : cursor.getInt(index));
            }
            index = cursor.getColumnIndex(MessageBean.POP_TYPE);
            if (-1 != index) {
                result.setPopType(cursor.isNull(index) ? null : cursor.getString(index));
            }
            index = cursor.getColumnIndex(MessageBean.PACKAGE_NAME);
            if (-1 != index) {
                result.setPackName(cursor.isNull(index) ? null : cursor.getString(index));
            }
            index = cursor.getColumnIndex(MessageBean.DOWNLOAD_URL);
            if (-1 != index) {
                result.setDownUrl(cursor.isNull(index) ? null : cursor.getString(index));
            }
            index = cursor.getColumnIndex(MessageBean.RECOM_TEXT);
            if (-1 != index) {
                result.setText(cursor.isNull(index) ? null : cursor.getString(index));
            }
            index = cursor.getColumnIndex(MessageBean.JUMP_URL);
            if (-1 != index) {
                result.setJumpUrl(cursor.isNull(index) ? null : cursor.getString(index));
            }
            index = cursor.getColumnIndex(MessageBean.APP_INFO);
            if (-1 != index) {
                result.setAppInfo(cursor.isNull(index) ? null : cursor.getString(index));
            }
            index = cursor.getColumnIndex(MessageBean.APP_NAME);
            if (-1 != index) {
                result.setAppName(cursor.isNull(index) ? null : cursor.getString(index));
            }
        }
        return result;
    }

}
