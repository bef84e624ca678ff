/*
 * Receives the three app-defined download actions (pause, cancel, resume) and forwards them to a
 * DownloadServiceListener. The task key comes from the "key" extra; cancel also passes the "pn"
 * extra and resume the int "state" extra. As in the other receivers, a static map keeps one
 * receiver per Context: register ignores a Context that is already present, and unregister removes
 * it from the map before unregistering.
 */
package com.tv.zhuangjibibei.download.filedl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * 下载服务广播接收器
 */
public class DownloadServiceReceiver extends BroadcastReceiver {
	
	private static final boolean DEBUG = false;

	private static final String TAG = "DownloadServiceReceiver";
	
	/**
	 * Shared by every register and unregister call; a Context holds at most one receiver at a
	 * time.
	 */
	private static Map<Context, DownloadServiceReceiver> mMapReceiver = new HashMap<Context, DownloadServiceReceiver>();

	/**
	 * Senders must use these exact strings, because the filter in register is built only from
	 * these three constants.
	 */
	public static final String ACTION_DOWNLOADSERVICE_PAUSE = "com.dalvino.downloadservice.pause";
	
	public static final String ACTION_DOWNLOADSERVICE_CANCEL = "com.dalvino.downloadservice.cancel";
	
	public static final String ACTION_DOWNLOADSERVICE_RESUME = "com.dalvino.downloadservice.resume";
	
	private DownloadServiceListener mListener;

	public DownloadServiceReceiver(DownloadServiceListener listener) {
		this.mListener = listener;
	}

	/**
	 * 此处建议放到Application中处理
	 * 
	 * @param context
	 * @param listener
	 */
	public static void register(Context context,DownloadServiceListener listener) {
		if (mMapReceiver.containsKey(context)) {
			return;
		}
		DownloadServiceReceiver mReceiver = new DownloadServiceReceiver(listener);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_DOWNLOADSERVICE_CANCEL);
		filter.addAction(ACTION_DOWNLOADSERVICE_PAUSE);
		filter.addAction(ACTION_DOWNLOADSERVICE_RESUME);
		context.registerReceiver(mReceiver, filter);
		mMapReceiver.put(context, mReceiver);
	}

	/**
	 * 在需要反注册的类中，传入context即可反注册,但需要在context销毁前反注册
	 * 
	 * @param mContext
	 */
	public static void unregister(Context mContext) {
		DownloadServiceReceiver receiver = mMapReceiver.remove(mContext);
		if (receiver != null) {
			mContext.unregisterReceiver(receiver);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction(); 
		// Both extras are read for every action, and a missing extra comes back as null and is
		// passed on unchanged.
		String key = intent.getStringExtra("key");
		String pn = intent.getStringExtra("pn");
		// Only the three filtered actions reach this point, so exactly one branch runs.
		if(action.equals(ACTION_DOWNLOADSERVICE_CANCEL)){
			if(mListener != null){
				mListener.onCancel(key,pn);
			}
		}else if(action.equals(ACTION_DOWNLOADSERVICE_PAUSE)){
			if(mListener != null){
				mListener.onPause(key);
			}
		}else if(action.equals(ACTION_DOWNLOADSERVICE_RESUME)){
			// If the sender leaves out "state", the listener receives -1.
			int state = intent.getIntExtra("state",-1);
			if(mListener != null){
				mListener.onResume(key,state);
			}
		}
	}

}
