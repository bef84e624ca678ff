/*
 * UI-thread step of a focus poll: once the view carrying the task's tag is shown, it moves focus
 * there and cancels the shared timer.
 */
package com.tv.zhuangjibibei;

import android.view.View;

import com.tv.zhuangjibibei.screen.KeyHandler;

class FocusCheckRunnable implements Runnable {

	final FocusPollTask task;

	FocusCheckRunnable(FocusPollTask task) {
		this.task = task;
	}

	@Override
	public void run() {

		KeyHandler keyHandler = task.activity.getScreen().getKeyHandler();

		// Returning early leaves the timer running, so a later tick retries.
		if(keyHandler == null || keyHandler.getScr() == null){
			return;
		}

		View view = task.activity.getScreen().getView().findViewWithTag(task.tag);

		if (view != null && view.isShown()) {

			task.activity.setFocus(task.tag);
			task.timer.cancel();
		}
	}
}
