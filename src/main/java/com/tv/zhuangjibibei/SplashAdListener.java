/*
 * Splash ad callbacks that run the activity's update check, passing false, when the ad fails to
 * open, is closed or is clicked.
 */
package com.tv.zhuangjibibei;

import com.db.android.api.listener.AdListener;

class SplashAdListener extends AdListener {
	final MainActivity activity;

	SplashAdListener(MainActivity activity) {
		this.activity = activity;
	}

	
	@Override
	public void onAdOpened(boolean success) {
		//if not open succ, check update
		if(!success)
		    activity.updater.checkUpdate(false);
	}
	
	@Override
	public void onAdCloseed() {
		activity.updater.checkUpdate(false);
	}
	
	@Override
	public void onAdClick() {
		activity.updater.checkUpdate(false);
	}
}
