/*
 * Turns system package broadcasts (added, changed, replaced, removed) into calls that carry the
 * bare package name. The static register and unregister keep at most one receiver per Context in a
 * shared map, so unregister must be given the same Context that was registered. For an install or
 * a removal, the home screen is told first if it is the screen showing in MainActivity, and the
 * listener is told after it.
 */
package com.tv.zhuangjibibei.download.filedl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tv.zhuangjibibei.MainActivity;
import com.tv.zhuangjibibei.screen.HomeLayout;
import com.tv.zhuangjibibei.screen.ScreenHost;
import com.tv.zhuangjibibei.util.DebugLog;

import java.util.HashMap;
import java.util.Map;

public class AppInstallOrUnInstallReceiver extends BroadcastReceiver {

	/**
	 * Shared by every register and unregister call, keyed by the Context object itself, so a
	 * Context can hold only one receiver at a time.
	 */
	private static Map<Context, AppInstallOrUnInstallReceiver> mMapReceiver = new HashMap<Context, AppInstallOrUnInstallReceiver>();


	/**
	 * Set once in the constructor; install and uninstall call it without a null check, so a null
	 * listener throws inside onReceive, where the exception is caught and printed.
	 */
	private AppInstallOrUnInstallListener mAppInstallListener;

	
	private static String uninstallpn;

	public AppInstallOrUnInstallReceiver(AppInstallOrUnInstallListener listener) {
		this.mAppInstallListener = listener;
	}

	/**
	 * 此处建议放到Application中处理
	 * @param context 上下文
	 * @param listener 监听器
	 */
	public static void register(Context context, AppInstallOrUnInstallListener listener) {
		// Registering the same Context twice keeps the first receiver and its listener; the second
		// listener is ignored.
		if (mMapReceiver.containsKey(context)) {
			DebugLog.log("this context is already registered.");
			return;
		}
		AppInstallOrUnInstallReceiver mReceiver = new AppInstallOrUnInstallReceiver(
				listener);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);

		// Package broadcasts carry a "package:" data URI, and the filter needs this scheme to
		// match them.
		filter.addDataScheme("package");
		context.registerReceiver(mReceiver, filter);
		mMapReceiver.put(context, mReceiver);
		DebugLog.log("AppInstallReceiver registered.");

	}

	/**
	 * 在需要反注册的类中，传入context即可反注册,但需要在context销毁前反注册
	 * 
	 * @param mContext 上下文
	 */
	public static void unregister(Context mContext) {
		// Removing from the map before unregistering means a second unregister call for the same
		// Context finds null and does nothing.
		AppInstallOrUnInstallReceiver receiver = mMapReceiver.remove(mContext);
		if (receiver != null) {
			mContext.unregisterReceiver(receiver);
			DebugLog.log("AppInstallReceiver is unregistered.");
		}
	}

	@SuppressWarnings("unused")
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DebugLog.log("intent action = " + intent.getAction());
			String str = intent.getDataString();
			// "package:packageName"，前缀长度为8
			if (str != null) {
				// Drops the 8-character "package:" prefix; for example "package:com.a.b" becomes
				// "com.a.b". A shorter data string throws, and the catch below handles it.
				String packName = str.substring(8);
				String action = intent.getAction();
				if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
					uninstall(packName);
				} else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
					install(packName);
				} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)||
						action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
					update(packName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新
	 */
	private synchronized void update(String pn) {
	}

	/**
	 * 卸载
	 */
	private synchronized void uninstall(String pn) {
		// The home tile is updated only when MainActivity has an instance and its current screen
		// is a HomeLayout; in every case the listener is still called afterwards.
		if(MainActivity.getInstance() != null) {
			ScreenHost scr = MainActivity.getInstance().getScreen();
			if(scr instanceof HomeLayout) {
				HomeLayout m = (HomeLayout)scr;
				m.onTileUninstalled(pn);
			}
		}
		mAppInstallListener.unInstall(pn);
	}

	/**
	 * 安装
	 */
	private synchronized void install(String pn) {
		if(MainActivity.getInstance() != null) {
			ScreenHost scr = MainActivity.getInstance().getScreen();
			if(scr instanceof HomeLayout) {
				HomeLayout m = (HomeLayout)scr;
				m.onTileInstalled(pn);
			}

		}
		// Always passes true as the second argument, without reading any extra from the broadcast.
		mAppInstallListener.install(pn, true);
	}

}
