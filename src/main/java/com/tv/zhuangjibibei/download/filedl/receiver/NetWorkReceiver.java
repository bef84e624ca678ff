/*
 * Watches connectivity-change broadcasts. On each one it asks ConnectivityManager for the current
 * active network instead of reading the intent, then reports onConnected with a Wi-Fi flag or
 * onDisconnected. Registration uses the same static map as the other receivers, with one receiver
 * per Context.
 */
package com.tv.zhuangjibibei.download.filedl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 网络状态监听器
 */
public class NetWorkReceiver extends BroadcastReceiver {

	private static final String TAG = "NetWorkReceiver";
	
	/**
	 * Keyed by Context; register does nothing for a Context that is already a key, and unregister
	 * removes the entry before unregistering it.
	 */
	private static Map<Context, NetWorkReceiver> mMapReceiver = new HashMap<Context, NetWorkReceiver>();

	private NetWorkListener mNetWorkListener;

	public NetWorkReceiver(NetWorkListener listener) {
		this.mNetWorkListener = listener;
	}

	/**
	 * 此处建议放到Application中处理
	 * 
	 * @param context
	 * @param listener
	 */
	public static void register(Context context,NetWorkListener listener) {
		if (mMapReceiver.containsKey(context)) {
			return;
		}
		NetWorkReceiver mReceiver = new NetWorkReceiver(listener);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(mReceiver, filter);
		mMapReceiver.put(context, mReceiver);
	}

	/**
	 * 在需要反注册的类中，传入context即可反注册,但需要在context销毁前反注册
	 * 
	 * @param mContext
	 */
	public static void unregister(Context mContext) {
		NetWorkReceiver receiver = mMapReceiver.remove(mContext);
		if (receiver != null) {
			mContext.unregisterReceiver(receiver);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as disconnected. Any other network type, for example mobile
		// data, reports connected with isWifi false.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			// With no listener, the broadcast is read and then ignored.
			if (mNetWorkListener != null) {
				boolean isWifi = false;
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					isWifi = true;
				}
				mNetWorkListener.onConnected(isWifi);
			}
		} else {
			if (mNetWorkListener != null) {
				mNetWorkListener.onDisconnected();
			}
		}
	}

}
