/*
 * Stores per-thread download progress for apps as DownloadApkEntity rows and answers state and
 * length questions from them. The constructor takes the shared DAO from DownloadAPkDatabaseHelper,
 * and every method works through it, with most readers funnelling through queryForEq, which
 * returns null on SQL failure. A download is saved with one row per thread via
 * saveInDownloadingState or saveInWaitingState, its per-thread lengths are then updated, and
 * updateState moves all rows of an app together. Errors are mostly swallowed: writers return false
 * or nothing, and readers fall back to -1, 0, false or null.
 */
package com.tv.zhuangjibibei.download.filedl.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadApkEntityDao implements OrmSqliteDao<DownloadApkEntity>{

    /**
     * Null if the constructor could not obtain the DAO.
     */
    private Dao<DownloadApkEntity, Integer> simpleDao = null;
    //app的下载状态
    /**
     * 正在下载
     */
    public static final int STATE_DOWNLOADING = 0;
    /**
     * 等待下载
     */
    public static final int STATE_WAITING = 1;
    /**
     * 下载完成
     */
    public static final int STATE_DONE = 2;
    /**
     * 下载暂停
     */
    public static final int STATE_PAUSE = 3;

    public DownloadApkEntityDao(Context context){
        try {
            // Each instance adds one to the helper's usage counter through getHelper.
            simpleDao = DownloadAPkDatabaseHelper.getHelper(context).getDownloadAPkEntityDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean save(DownloadApkEntity object) {
        try {
            // createIfNotExists inserts only when no row with the same id exists, so saving an
            // existing record leaves it unchanged yet still returns true.
            simpleDao.createIfNotExists(object);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public List<DownloadApkEntity> find() {
        try {
            return simpleDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Null, not an empty list, signals a failed query.
        return null;
    }

    @Override
    public boolean update(DownloadApkEntity object) {
        try {
            simpleDao.update(object);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean delete(DownloadApkEntity object) {
        try {
            simpleDao.delete(object);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean deleteAll() {
        try {
            List<DownloadApkEntity> list = null;
            list = simpleDao.queryForAll();
            // Rows go one by one through delete(), whose failures are swallowed, so true only
            // means the listing query succeeded.
            for(DownloadApkEntity entity : list){
                delete(entity);
            }
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean saveOrUpdate(DownloadApkEntity object) {
        try {
            // Inserts when the id is new and updates the stored row otherwise.
            simpleDao.createOrUpdate(object);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean executeSql(String sql) {
        boolean flag = false;
        try {
            simpleDao.executeRaw(sql);
            flag = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     *按一定的条件查询，app的状态
     * @param coulmName
     * @param coulmValue
     * @return
     */
    public int queryState(String coulmName, Object coulmValue){
        List<DownloadApkEntity> list = null;
        // Stays -1 when nothing matches or the query fails.
        int tag = -1;
        try{
            list = queryForEq(coulmName, coulmValue);
            if(list!= null && !list.isEmpty()) {
                int st = -1, s;
                // Takes the highest state but lets any finished thread win: states 0 and 3 give 3,
                // while states 3 and 2 give 2.
                for(int i=0; i<list.size(); i++) {
                    s = list.get(i).getState();
                    tag = Math.max(tag, s);
                    if(s == STATE_DONE) {
                        st = STATE_DONE;
                    }
                }
                // st is only ever -1 or STATE_DONE, so this holds exactly when some row is done.
                if(st > 0){
                    tag = STATE_DONE;
                }
            }

        }catch(Exception e){

        }finally {
            try{
                // Clearing also empties the query result; if list is null, the exception is caught
                // here.
                list.clear();
            }catch(Exception e){}
        }
        return tag;
    }

    public int getOnDownLoadingTaskNum(){
        List<DownloadApkEntity> list = null;
        int num = 0;
        int tempId = -1;
        try{
            list = queryForEq("state", STATE_DOWNLOADING);
            if(list!= null && !list.isEmpty()){
                for(DownloadApkEntity en : list){
                    // Counts a new app each time the appId differs from the previous row: appIds
                    // 5,5,7 give 2, so the count relies on one app's rows being adjacent.
                    if(tempId!= en.getAppId()){
                        tempId = en.getAppId();
                        num++;
                    }
                }
            }
        }catch(Exception e){

        }finally{
            if(list != null){
                list.clear();
            }
        }
        return num;

    }

    public boolean isDownloading(String coulmName, Object coulmValue){
        List<DownloadApkEntity> list = null;
        boolean flag = false;
        try{
            list = queryForEq(coulmName, coulmValue);
            if(list != null && !list.isEmpty()){
                // Only the first matching row is checked, and true means STATE_WAITING rather than
                // STATE_DOWNLOADING.
                if(list.get(0).getState() == STATE_WAITING){
                    flag = true;
                }
            }
        }catch(Exception e){
        }finally{
            if(list!= null){
                list.clear();
                list = null;
            }
        }
        return flag;
    }

    public void deleteForEq(String columName, Object coulmValue){
        try {
            DeleteBuilder<DownloadApkEntity, Integer> deleteBuilder = simpleDao.deleteBuilder ();
            // Removes every row whose column equals the value in a single DELETE.
            deleteBuilder.where().eq (columName, coulmValue);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<DownloadApkEntity> queryForEq(String columName, Object columValue){
        List<DownloadApkEntity> list = null;
        try {
            // On failure the exception is dropped and list stays null; callers test for null or
            // rely on their own catch.
            list = simpleDao.queryForEq(columName, columValue);
        } catch (SQLException e) {
        }
        return list;
    }
    /**
     * 按查询条件取各线程已下载的长度,threadId-downloadLength
     * @param columName 查询字段
     * @param columeValue 查询字段对应的值
     * @return
     */
    public Map getFilePauseData(String columName, Object columeValue){
        List<DownloadApkEntity> list = null;
        Map<Integer, Integer> data = null;
        try{
            list = queryForEq(columName, columeValue);
            data = new HashMap<Integer, Integer>();
            for(DownloadApkEntity en : list){
                // Rows with thread id 0 are skipped, and a later row with the same thread id
                // overwrites an earlier one; if the query failed, the loop throws on the null list
                // and the empty map is returned.
                if(en.getThreadId() != 0){
                    data.put(en.getThreadId(), en.getDownloadLength());
                }
            }
        }catch(Exception e){

        }finally{
            if(list != null){
                list.clear();
                list = null;
            }

        }

        return data;
    }

    /**
     * 在数据库中更新app各线程的下载长度和文件长度
     * @param data
     * @param downloadUrl
     * @param fileLength
     * @param appId
     * @param packName
     */
    public void insertOrUpdateData(Map<Integer, Integer> data, String downloadUrl,
                                   int fileLength, int appId, String packName){
        try{
            // Only existing rows matching packName are updated; a thread id with no row is
            // skipped.
            List<DownloadApkEntity> list = queryForEq("packName", packName);
            for(Map.Entry<Integer, Integer> entry : data.entrySet()){
                int threadId = entry.getKey();
                for(DownloadApkEntity en : list){
                    if(en.getThreadId() == threadId){
                        en.setDownloadLength(entry.getValue());
                        en.setFileLength(fileLength);
                        simpleDao.update(en);
                        // Stops at the first row for this thread, so only one row per thread id
                        // changes.
                        break;
                    }
                }
            }
        }catch(SQLException e){

        }
    }

    /**
     * 更新正在下载的app。
     * @param columName
     * @param columeValue
     * @param map
     */
    public void updateDownloadingPrecessData(String columName, Object columeValue, Map<Integer, Integer> map){
        try{
            List<DownloadApkEntity> list = queryForEq(columName, columeValue);
            // Same per-thread matching as insertOrUpdateData but fileLength is left alone; a map
            // {1:500, 2:300} sets downloadLength 500 on thread 1's row and 300 on thread 2's.
            for(Map.Entry<Integer, Integer> entry : map.entrySet()){
                int threadId = entry.getKey();
                for(DownloadApkEntity en : list){
                    if(en.getThreadId() == threadId){
                        en.setDownloadLength(entry.getValue());
                        simpleDao.update(en);
                        break;
                    }
                }
            }
        }catch(SQLException e){

        }
    }


    /**
     * 以下载状态保存app的各线程记录
     * @param downloadUrl
     * @param appId
     * @param packName
     * @param num
     * @param noinstall
     */
    public void saveInDownloadingState(String downloadUrl, int appId, 
    		String packName, int num, boolean noinstall){
        try{
            // Creates num rows with thread ids 1..num and zero lengths; a num of 0 or less saves
            // nothing.
            for(int i=1; i<=num; i++){
                DownloadApkEntity entity = new DownloadApkEntity(appId, i, 0, 0, downloadUrl, STATE_DOWNLOADING, packName, noinstall);
                save(entity);
            }
        }catch(Exception e){
        }
    }

    public void saveInWaitingState(String downloadUrl, int appId,
    		String packName, int num, boolean noinstall){
        try{
            // Same rows as saveInDownloadingState but in STATE_WAITING, which isDownloading
            // reports as true.
            for(int i=1; i<=num; i++){
                DownloadApkEntity entity = new DownloadApkEntity(appId, i, 0, 0, downloadUrl, STATE_WAITING, packName, noinstall);
                save(entity);
            }
        }catch(Exception e){
        }
    }

    /**
     * 更新本地下载app的状态
     * @param appId
     * @param state
     */
    public synchronized void updateState(int appId, int state){
        // Locked only on this instance; every thread row of the app gets the same state.
        List<DownloadApkEntity> list = queryForEq("appId", appId);
        if(list != null && !list.isEmpty()){
            for(DownloadApkEntity en : list){
                en.setState(state);
                update(en);
            }
        }
    }

    /**
     * 取当前的下载状态,appid-state
     * @return
     */
    public HashMap<Integer, Integer> getStates(){
        List<DownloadApkEntity> list = null;
        HashMap<Integer, Integer> map = null;
        int tempId = 0;
        try{
            list = find();
            if(list!= null && !list.isEmpty()){
                map = new HashMap<Integer, Integer>();

                for(DownloadApkEntity en : list){
                    // Keeps the state of the first row in each run of equal appIds; because tempId
                    // starts at 0, rows with appId 0 are never added.
                    if(tempId!= en.getAppId()){
                        tempId = en.getAppId();
                        map.put(tempId, en.getState());
                    }

                }
            }
        }catch(Exception e){

        }finally{
            if(list!= null){
                list.clear();
                list = null;
            }
        }
        return map;
    }

    /**
     * 取当前的下载状态,<pkname,state>
     * @return
     */
    public HashMap<String, Integer> getStatesRT(){
        List<DownloadApkEntity> list = null;
        HashMap<String, Integer> map = null;
        int tempId = 0;
        try{
            list = find();
            if(list!= null && !list.isEmpty()){
                map = new HashMap<String, Integer>();
                for(DownloadApkEntity en : list){
                    if(tempId!= en.getAppId()){
                        tempId = en.getAppId();
                        // Keyed by packName but still grouped by appId changes, so two apps
                        // sharing a package name leave only the last one seen.
                        map.put(en.getPackName(), en.getState());
                    }
                }
            }
        }catch(Exception e){
        }finally{
            if(list!= null){
                list.clear();
                list = null;
            }
        }
        return map;
    }

    /**
     * 取当前已下载的长度(各线程之和)
     * @param columName 查询字段
     * @param columeValue 查询字段对应的值
     * @return
     */
    public int getCurrentDownloadFileLength(String columName, Object columeValue){
        List<DownloadApkEntity> list = null;
        int fileLength = 0;
        try{
            list = queryForEq(columName, columeValue);
            // Example: threads with 100, 250 and 50 bytes give 400; a null list throws into the
            // catch and 0 is returned.
            for(DownloadApkEntity en: list){
                fileLength += en.getDownloadLength();
            }
        }catch(Exception e){

        }finally{
            if(list!= null){
                list.clear();
                list = null;
            }
        }
        return fileLength;

    }

    /**
     * 取下载总的文件长度
     * @param columName 查询字段
     * @param columeValue 查询字段对应的值
     * @return
     */
    public int getFileLength(String columName, Object columeValue){
        List<DownloadApkEntity> list = null;
        int length = 0;
        try{
            list = queryForEq(columName, columeValue);
            // Takes the largest fileLength across the thread rows; a null list throws into the
            // catch and 0 is returned.
            if(!list.isEmpty()){
                for(int i=0; i<list.size(); i++){
                    length = Math.max(length, list.get(i).getFileLength());
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            if(list != null){
                list.clear();
                list = null;
            }
        }


        return length;
    }

}
