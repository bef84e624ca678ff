/*
 * Timer task that, on each tick, posts a FocusCheckRunnable to the activity's UI thread; that
 * runnable cancels the timer once focus is set.
 */
package com.tv.zhuangjibibei;

import java.util.Timer;
import java.util.TimerTask;

class FocusPollTask extends TimerTask {
	final MainActivity activity;
	final String tag;
	final Timer timer;

	FocusPollTask(MainActivity activity, String tag, Timer timer) {
		this.activity = activity;
		this.tag = tag;
		this.timer = timer;
	}

	@Override
	public void run() {

		// Catching here keeps an exception from ending the Timer thread and its later ticks.
		try {
			MainActivity.getInstance().runOnUiThread(new FocusCheckRunnable(this));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
