/*
 * Reflection-based persistence for annotated entity classes, using table and column metadata from
 * OrmDBHelper2. addOrUpdateDownloadEntry reads every mapped field, turns it into text and writes
 * one row; queryDownloadByPrimaryKey reads a row back and converts each text value to the field's
 * type. Each call opens the database and closes it in finally, so no connection is held between
 * calls.
 */
package com.dalsaria.flames.phrike.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalsaria.flames.phrike.exception.PhrikeException;
import com.dalsaria.flames.phrike.helper.AnnotaionHelper.TableColunm;
import com.dalsaria.flames.phrike.helper.AnnotaionHelper.TableInfo;

public class DbController2 {
    public static final String TAG = DbController2.class.getSimpleName();

    private static DbController2 dbController2;
    private final OrmDBHelper2 ormDBHelper2;

    private DbController2(Context context) {
        ormDBHelper2 = new OrmDBHelper2(context);
    }

    /**
     * Lazy singleton: the context is used only on the first call, and later calls return the
     * existing controller whatever context they pass.
     */
    public static DbController2 getInstance(Context context) {
        if (dbController2 == null) {
            dbController2 = new DbController2(context);
        }

        return dbController2;
    }

    /**
     * Every value is stored as text through String.valueOf, so a long 1024 becomes "1024" and true
     * becomes "true", which the query side parses back.
     */
    public <T> void addOrUpdateDownloadEntry(T downloadEntry) {
        SQLiteDatabase db = null;
        try {
            db = ormDBHelper2.getWritableDatabase();
            TableInfo tableInfo = ormDBHelper2.getDownloadEntryFields(downloadEntry.getClass());
            ContentValues contentValues = new ContentValues();

            String temp = null;
            for (TableColunm tableColunm : tableInfo.tableColunms) {
                try {
                    // Needed so private fields can be read through reflection.
                    tableColunm.field.setAccessible(true);
                    // A null field is stored as NULL, not as the text "null".
                    Object value = tableColunm.field.get(downloadEntry);
                    temp = value == null ? null : String.valueOf(value);
                    contentValues.put(tableColunm.colunmName, temp);
                    Log.d(TAG, tableColunm.colunmName + ":" + temp);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            // replace removes any row with the same primary key before inserting, so writing an
            // entry twice leaves one row holding the latest values.
            db.replace(tableInfo.tableName, null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "err", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Builds a select on the first primary-key column, binding value as an argument.
     * key.newInstance needs an accessible no-argument constructor, or the call logs the error and
     * returns null.
     */
    public <T> T queryDownloadByPrimaryKey(Class<T> key, String value) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = ormDBHelper2.getWritableDatabase();
            TableInfo tableInfo = ormDBHelper2.getDownloadEntryFields(key);
           
            cursor = db.rawQuery("select * from " + tableInfo.tableName + " where " + tableInfo.tableColunmPrimary[0].colunmName + " = ?", new String[]{value});
            if (cursor != null) {
                // Only the first matching row is used.
                if (cursor.moveToNext()) {
                    T object = key.newInstance();
                  
                    int index = 0;
                    String temp;
                    for (TableColunm tableColunm : tableInfo.tableColunms) {
                        index = cursor.getColumnIndex(tableColunm.colunmName);
                        // Columns missing from the result, or NULL, keep the field's default value.
                        if (index >= 0 && !cursor.isNull(index)) {
                            temp = cursor.getString(index);
                           
                            // Text is converted by field type: "42" in an int field becomes 42,
                            // and Boolean.valueOf gives true only for "true", ignoring case, and
                            // false for any other text.
                            if (tableColunm.fieldType == String.class) {
                                tableColunm.field.set(object, temp);
                            } else if (tableColunm.fieldType == Boolean.class || tableColunm.fieldType == boolean.class) {
                                tableColunm.field.set(object, Boolean.valueOf(temp));
                            } else if (tableColunm.fieldType == Long.class || tableColunm.fieldType == long.class) {
                                tableColunm.field.set(object, Long.valueOf(temp));
                            } else if (tableColunm.fieldType == Integer.class ||  tableColunm.fieldType == int.class) {
                                tableColunm.field.set(object, Integer.valueOf(temp));
                            } else {
                                // A field of any other type aborts the read, and the partly filled
                                // object is discarded.
                                throw new PhrikeException("unsupport field type " + tableColunm.fieldType.getName() + " in " + key.getSimpleName());
                            }
                        }
                    }
                    return object;
                }
            }
        } catch (PhrikeException pe) {
            // Rethrown so an unsupported field type reaches the caller, while other exceptions are
            // logged and end in null.
            throw pe;
        }catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "err", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // Reached when no row matches or an error other than PhrikeException occurred.
        return null;
    }
}
