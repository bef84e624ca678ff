/*
 * Generic persistence contract for one entity type, where each boolean reports whether the
 * database operation succeeded.
 */
package com.tv.zhuangjibibei.download.filedl.database;

import java.util.List;

public interface OrmSqliteDao<T> {

    boolean save(T object);
    List<T> find();
    boolean update(T object);
    boolean delete(T object);
    boolean deleteAll();
    
    boolean saveOrUpdate(T object);
    boolean executeSql(String sql);
}
