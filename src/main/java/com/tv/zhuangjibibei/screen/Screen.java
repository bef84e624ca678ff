/*
 * Contract for a screen: its view, key handling and default focus, plus per-package download
 * start, progress and end events.
 */
package com.tv.zhuangjibibei.screen;

import android.view.View;

public interface Screen {

	public View getView();

	public KeyHandler getKeyHandler();

	public String getDefaultFocus();

	public void keyHandler(int key);

	public void onStart(String packname, int max);

	public void onDownloadSize(String packname, int len);

	public void onEnd(String packname);

}
