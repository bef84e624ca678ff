/*
 * Queues APK downloads and runs at most mTaskNum of them at once, each on its own thread, then
 * installs each finished file. A task is a map of "downloadurl", "appId" and "packName", and that
 * same map object moves between the current and waiting lists. A DAO row stores each task's state,
 * so the constructor can rebuild both lists after a restart. A finished or paused task frees its
 * slot through getNextWaitingTask, which moves the head of the waiting list up. Pause, cancel and
 * resume arrive as broadcasts, and once registerAdd is called, install broadcasts delete the
 * matching APK; most list changes happen under the instance's lock.
 */
package com.tv.zhuangjibibei.download.filedl.service;

import android.content.Context;
import android.util.Log;

import com.tv.zhuangjibibei.MainActivity;
import com.tv.zhuangjibibei.config.Config;
import com.tv.zhuangjibibei.download.Complete;
import com.tv.zhuangjibibei.download.JSONDownloader;
import com.tv.zhuangjibibei.download.filedl.core.DownloadProgressListener;
import com.tv.zhuangjibibei.download.filedl.core.FileDownloader;
import com.tv.zhuangjibibei.download.filedl.database.DownloadApkEntity;
import com.tv.zhuangjibibei.download.filedl.database.DownloadApkEntityDao;
import com.tv.zhuangjibibei.download.filedl.receiver.AppInstallOrUnInstallListener;
import com.tv.zhuangjibibei.download.filedl.receiver.AppInstallOrUnInstallReceiver;
import com.tv.zhuangjibibei.download.filedl.receiver.DownloadServiceListener;
import com.tv.zhuangjibibei.download.filedl.receiver.DownloadServiceReceiver;
import com.tv.zhuangjibibei.util.AndroidUtil;
import com.tv.zhuangjibibei.util.LogUtil;
import com.tv.zhuangjibibei.util.TestUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadService implements AppInstallOrUnInstallListener, DownloadServiceListener{
	
	private final String TAG = "DownloadService";
	private Context mContext;
	/**
	 * Passed to each FileDownloader and saved with each DAO row; mTaskNum is the slot limit
	 * checked in the constructor, addToList and getNextWaitingTask.
	 */
	private int threadNum = 2;
	private int mTaskNum = 2;	//同时下载2个任务
	
	/** 当前正在下载中的任务列表 **/	
	private ArrayList<HashMap<String, String>> mCurrentDownloadingLists = null;
	/** 待下载列表 **/
	private ArrayList<HashMap<String, String>> mWaitingDownloadLists = null;	
	/** 当前自己正在下载中的所有任务列表，key为downloadurl **/	
	private HashMap<String, WeakReference<FileDownloader>> mDownloaderLists = null;
	
	/**
	 * Holds one row per queued task, looked up by packName, state or downloadUrl.
	 */
	private DownloadApkEntityDao dao = null;
	
	private DownloadService(Context context){
		try {
			mContext = context;
			mCurrentDownloadingLists = new ArrayList<HashMap<String,String>>(mTaskNum);	//同时下载2个任务
			mWaitingDownloadLists = new ArrayList<HashMap<String,String>>();
			mDownloaderLists = new HashMap<String, WeakReference<FileDownloader>>();
			dao = new DownloadApkEntityDao(context);
			
			// Rows left in the downloading state are started at once, without checking mTaskNum.
			List<DownloadApkEntity> listDownloading = dao.queryForEq("state", DownloadApkEntityDao.STATE_DOWNLOADING);	//1为等待，0为下载
			if(listDownloading != null && !listDownloading.isEmpty()){
				int tempId = -1;
				for(DownloadApkEntity en : listDownloading){
					// Only consecutive duplicates are skipped; appIds 5,5,7 give two tasks, but
					// 5,7,5 give three.
					if(tempId != en.getAppId()){	//同一appId连续出现时只取一条
						tempId = en.getAppId();
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("downloadurl", en.getDownloadUrl());
						map.put("appId", String.valueOf(en.getAppId()));
						map.put("packName", en.getPackName());
						mCurrentDownloadingLists.add(map);
						start(map);
					}
				}
			}
			
			List<DownloadApkEntity> listWaiting = dao.queryForEq("state", DownloadApkEntityDao.STATE_WAITING);	//1为等待，0为下载
			if(listWaiting != null && !listWaiting.isEmpty()){
				int tempId = -1;
				for(DownloadApkEntity en : listWaiting){
					if(tempId != en.getAppId()){	//同一appId连续出现时只取一条
						tempId = en.getAppId();
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("downloadurl", en.getDownloadUrl());
						map.put("appId", String.valueOf(en.getAppId()));
						map.put("packName", en.getPackName());
						// Waiting rows fill the slots the first pass left free; once the current
						// list reaches mTaskNum, the remaining rows go to the waiting list.
						if(!mCurrentDownloadingLists.isEmpty() && mCurrentDownloadingLists.size() >= mTaskNum){
							mWaitingDownloadLists.add(map);
						}else{
							mCurrentDownloadingLists.add(map);
							start(map);
						}
					}
				}
			}
			
			// Registered on the same Context that LazyHolder passed in.
			DownloadServiceReceiver.register(context, this);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.d("e:" + e.toString());
		}
	}
	
	public void onStartCommand(String packName,int appId , String downurl,boolean noinstall) {
		try {
			
			if (packName == null) {
				return;
			}
			
			// A package with any DAO row, in any state, is not queued again until that row is
			// deleted, for example by a cancel.
			List<DownloadApkEntity> list = dao.queryForEq("packName", packName);
			if (list != null && !list.isEmpty()) {
				return;
			}
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("downloadurl", downurl);
			map.put("appId", String.valueOf(appId));
			map.put("packName", packName);
			
			//不在下载列表和等待列表中时才加入
			addToList(map,noinstall);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private synchronized void addToList(HashMap<String, String> map,boolean noinstall) {
		Log.i("dhb", map.toString());
		Log.i("dhb", "mCurrentDownloadingLists="+mCurrentDownloadingLists);
		Log.i("dhb", "mWaitingDownloadLists="+mWaitingDownloadLists);
		// contains compares maps by content, so a map with the same three values counts as already
		// queued.
		if (map != null && !mCurrentDownloadingLists.contains(map) && !mWaitingDownloadLists.contains(map)) {
			String downurl = map.get("downloadurl");
			int appId = Integer.parseInt(map.get("appId"));
			String packName = map.get("packName");
			// With a free slot the task is saved as downloading and started; otherwise it is saved
			// as waiting. For example, with two tasks running, a third one waits.
			if(mCurrentDownloadingLists.size() < mTaskNum){
				if(!mCurrentDownloadingLists.contains(map)){
				mCurrentDownloadingLists.add(map);
				dao.saveInDownloadingState(downurl,appId,packName,threadNum,noinstall);
				start(map);
				}
			}else{
				if ((!mCurrentDownloadingLists.contains(map) && !mWaitingDownloadLists.contains(map))) {
					mWaitingDownloadLists.add(map);
					dao.saveInWaitingState(downurl,appId,packName,threadNum,noinstall);
				}
			}
		}
	}

	/**需要在退出时手动销毁 **/
	public synchronized void onDestroy() {
		// Only the in-memory lists are cleared, with no call on the downloaders; both receivers
		// are then unregistered from mContext.
		mCurrentDownloadingLists.clear();
		mWaitingDownloadLists.clear();
		mDownloaderLists.clear();
		AppInstallOrUnInstallReceiver.unregister(mContext);
		DownloadServiceReceiver.unregister(mContext);
	}
	
	private void start(final HashMap<String, String> map){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FileDownloader downloader = new FileDownloader(mContext,Config.SD_PATH,threadNum,map);
					synchronized (DownloadService.this) {
						// Held weakly under its URL so that pause, cancel, resume and
						// getNextWaitingTask can find it again; every reader checks get() for
						// null.
						mDownloaderLists.put(map.get("downloadurl"), new WeakReference<FileDownloader>(downloader));
					}
					startdown(downloader,map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				//任务结束却未完成下载时，让出下载位置
				synchronized (DownloadService.this) {
					// Frees the slot only if the map is still in the current list. When onEnd has
					// already removed it, remove returns false, so the next task is not promoted
					// twice.
					if (mCurrentDownloadingLists.remove(map)) {
						getNextWaitingTask();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Promotes at most one task per call and marks its DAO row as downloading. If a downloader is
	 * still held under the same URL it is resumed; otherwise a new thread is started.
	 */
	protected synchronized void getNextWaitingTask() {		
		if(mWaitingDownloadLists != null && !mWaitingDownloadLists.isEmpty() 
				&& mCurrentDownloadingLists.size() < mTaskNum){
			HashMap<String, String> map = mWaitingDownloadLists.get(0);
			mCurrentDownloadingLists.add(map);
			dao.updateState(Integer.parseInt(map.get("appId")),DownloadApkEntityDao.STATE_DOWNLOADING);
			mWaitingDownloadLists.remove(0);
			String key = map.get("downloadurl");
			if(mDownloaderLists != null && !mDownloaderLists.isEmpty() && mDownloaderLists.containsKey(key)){
				FileDownloader downloader = mDownloaderLists.get(key).get();
				if(downloader != null){
					downloader.resumeTask(DownloadApkEntityDao.STATE_DOWNLOADING);
					return;
				}
			}
			start(map);
		}
	}
	
	private void startdown(FileDownloader downloader,final HashMap<String, String> map){
		downloader.download(new DownloadProgressListener() {

			@Override
			public void onStart(int size) {
				try {
					String pn = map.get("packName");
					// The empty catch keeps a missing activity or screen from affecting the
					// download; onDownloadSize and onEnd do the same.
					MainActivity.getInstance().getCurScr().onStart(pn, size);
				} catch (Exception e) {
				}
			}

			@Override
			public void onError() {
			}

			@Override
			public void onEnd(final File f) {
				boolean flag;
				synchronized (DownloadService.this) {
					// Whichever of onEnd and the thread's final block removes the map first is the
					// one that frees the slot.
					flag = mCurrentDownloadingLists.remove(map);
				}
				if (flag) {
					getNextWaitingTask();
					final String id = map.get("appId");
					// Reports the finished appId to a remote counter; the reply is ignored.
					JSONDownloader.post("http://down.market.example/apinew/downnum.php","type=4&appid="+id,new Complete() {
						@Override
						public void complete(Object d) {
							
						}
					});
					// The finished file is expected at the same path with ".temp" changed to
					// ".apk", for example x.temp becomes x.apk; replace changes every occurrence
					// in the path.
					File apkFile = new File(f.getAbsolutePath().replace(".temp", ".apk"));
					try {
						// Makes the file readable by all users, not just the owner, then pauses
						// briefly before the install call.
						apkFile.setReadable(true, false);
						Thread.sleep(400);
					} catch (Exception e) {
						e.printStackTrace();
					}
                    String pn = map.get("packName");
					AndroidUtil.install(MainActivity.getInstance(), apkFile, pn);
					try {
						MainActivity.getInstance().getCurScr().onEnd(pn);
					}catch (Exception e){

					}
				}
			}

			@Override
			public void onDownloadSize(int size) {
				try {
					String pn = map.get("packName");
					MainActivity.getInstance().getCurScr().onDownloadSize(pn, size);
				} catch (Exception e) {
				}
			}
		});
	}

	//在此处删除已安装应用的apk文件
    @Override
    public void install(String packName,boolean isUpdate) {
        Log.d(TAG,"install  doback...");
        // Only packages that still have a DAO row are handled. It then lists Config.SD_PATH, reads
        // the package name of each .apk file and deletes the first file that matches.
        List<DownloadApkEntity> list = dao.queryForEq("packName", packName);
        if (list == null || list.isEmpty()) {
            return;
        }

        File file = new File(Config.SD_PATH);
        boolean isFind = false;
        String[] fileNames = file.list();
        if (fileNames == null || fileNames.length == 0) {
            return;
        }
        for (int x=0 ;x<fileNames.length;x++) {
            String packagelocal = null;
            try{
                if(fileNames[x].toLowerCase().endsWith(".apk")){
                    // The path is built by plain concatenation, so SD_PATH has to end with a
                    // separator.
                    packagelocal = TestUtils.getUninatllApkInfo(mContext, Config.SD_PATH +fileNames[x]);
                } else {
                    // Non-APK files get an empty string, which never matches a package name; if
                    // parsing fails, the value stays null and the file is skipped.
                    packagelocal = "";
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            if (packagelocal != null && packName.equals(packagelocal)) {
                Log.d(TAG, "delete apk file");
                isFind = true;
                File f = new File(Config.SD_PATH,fileNames[x]);
                if (f.exists()) {
                    f.delete();
                }
            }
            if (isFind) {
                // At most one file is deleted per call.
                break;// 跳出整层 for 循环
            }
        }
    }

    @Override
    public void unInstall(String packName) {

    }

    /**
     * With a live downloader for the key, this cancels it, drops its map from the waiting list and
     * drops the current entry whose packName equals pn. It then forgets the downloader and
     * promotes the next waiting task. With an unknown key, it only removes the waiting entry that
     * has the same URL. When del is true the DAO row is deleted, which lets onStartCommand queue
     * the package again.
     */
    private void onCancel(String key,String pn,boolean del){
    	Log.d(TAG, "onCancle ==>" + key);
    	if(mDownloaderLists != null && mDownloaderLists.containsKey(key)){
			FileDownloader downloader = mDownloaderLists.get(key).get();
    		if(downloader != null){
    			downloader.cancelTask();
    			mWaitingDownloadLists.remove(downloader.getMap());
    		}
			HashMap<String, String> temp = null;
			for (int i = 0; i < mCurrentDownloadingLists.size(); i++) {
				HashMap<String, String> map = mCurrentDownloadingLists.get(i);
				String packName = map.get("packName");
				if (pn.equals(packName)) {
					temp = map;
					break;
				}
			}
			if (temp != null) {
				mCurrentDownloadingLists.remove(temp);
			}
    		mDownloaderLists.remove(key);
    		mDownloaderLists.remove(key);
    		getNextWaitingTask();
    	}else if(mWaitingDownloadLists != null){
    		int find = -1;
    		for(int i = 0;i < mWaitingDownloadLists.size();i++){
    			String k = mWaitingDownloadLists.get(i).get("downloadurl");
        		if(key.equals(k)){
        			find = i;
        			break;
        		}
        	}
    		if(find >= 0){
    			mWaitingDownloadLists.remove(find);
    		}
    	}
    	if(del){
			dao.deleteForEq("packName", pn);
		}
    }

	@Override
	public synchronized void onCancel(String key,String pn) {
		onCancel(key,pn,true);
	}

	@Override
	public synchronized void onPause(String key) {
		// Pausing frees the slot without changing the DAO state. The paused downloader stays in
		// mDownloaderLists, so a later resume or promotion can reuse it.
		if(mDownloaderLists != null && mDownloaderLists.containsKey(key)){
			FileDownloader downloader = mDownloaderLists.get(key).get();
    		if(downloader != null){
    			downloader.pauseTask();
    			mCurrentDownloadingLists.remove(downloader.getMap());
    			getNextWaitingTask();
    		}
    	}
	}

	@Override
	public synchronized void onResume(String key,int state) {
		// For a live downloader, STATE_DOWNLOADING resumes it in place and adds it to the current
		// list without a slot check, while STATE_WAITING queues it and saves that state. Any other
		// value, including -1, does nothing.
		if(mDownloaderLists != null && mDownloaderLists.containsKey(key)){
			FileDownloader downloader = mDownloaderLists.get(key).get();
    		if(downloader != null){
    			if(state == DownloadApkEntityDao.STATE_DOWNLOADING){
    				downloader.resumeTask(state);
        			if(!mCurrentDownloadingLists.contains(downloader.getMap())){
        				mCurrentDownloadingLists.add(downloader.getMap());
        			}
    			}else if(state == DownloadApkEntityDao.STATE_WAITING){
    				mWaitingDownloadLists.add(downloader.getMap());
    				dao.updateState(Integer.parseInt(downloader.getMap().get("appId")), state);
    			}
    			return;
    		}
    	}
    	
		// With no live downloader, the task is rebuilt from the first DAO row for the URL and then
		// started or queued. An empty query does nothing.
		List<DownloadApkEntity> list = dao.queryForEq("downloadUrl", key);
		HashMap<String, String> map = new HashMap<String, String>();
		if(list != null && !list.isEmpty()){
			DownloadApkEntity en = list.get(0);
			map.put("downloadurl", en.getDownloadUrl());
			map.put("appId", String.valueOf(en.getAppId()));
			map.put("packName", en.getPackName());
			if(state == DownloadApkEntityDao.STATE_DOWNLOADING){
				mCurrentDownloadingLists.add(map);
				dao.updateState(en.getAppId(), state);
				start(map);
			}else if(state == DownloadApkEntityDao.STATE_WAITING){
				mWaitingDownloadLists.add(map);
				dao.updateState(en.getAppId(), state);
			}
		}
	}
	
	private static class LazyHolder {
        /**
         * The context is whatever MainActivity.getInstance returns at the first getInstance call,
         * and it is kept for the life of the singleton.
         */
        private static final DownloadService INSTANCE = new DownloadService(MainActivity.getInstance());
    }
 
    public static DownloadService getInstance() {
        return LazyHolder.INSTANCE;
    }

	/**
	 * 注册安装监听
	 */
	public void registerAdd(){
		// Until this is called, install broadcasts never reach install(), so finished APKs are not
		// deleted after installation.
		AppInstallOrUnInstallReceiver.register(mContext,this);
	}
	
}
