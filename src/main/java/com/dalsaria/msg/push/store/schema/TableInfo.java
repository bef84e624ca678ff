/*
 * Pairs a table name with its column names. The no-argument constructor leaves both null, and
 * getColumns returns the stored array itself rather than a copy.
 */
package com.dalsaria.msg.push.store.schema;

import android.support.annotation.NonNull;

public class TableInfo {
    private String tableName;
    private String[] columns;

    public TableInfo() {
    }

    public TableInfo(@NonNull String tableName, @NonNull String[] columns) {
        this.tableName = tableName;
        this.columns = columns;
    }

    @NonNull
    public String getTableName() {
        return tableName;
    }

    @NonNull
    public String[] getColumns() {
        return columns;
    }
}
