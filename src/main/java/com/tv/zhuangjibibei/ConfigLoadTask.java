/*
 * Runnable that fetches server info through ServerInfoLoader and publishes it in the static
 * AppConfig.serverInfo field, replacing any earlier value.
 */
package com.tv.zhuangjibibei;

import com.tv.zhuangjibibei.b.AppConfig;
import com.tv.zhuangjibibei.d.ServerInfoLoader;

class ConfigLoadTask implements Runnable {
	final MainActivity activity;

	ConfigLoadTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {

		AppConfig.serverInfo = ServerInfoLoader.load();

	}

}
