/*
 * Lazily created singleton; each getMain call builds a fresh Main for the current MainActivity and
 * loads its host, then its data, before returning it.
 */
package com.tv.zhuangjibibei;

import com.tv.zhuangjibibei.screen.Main;

public class Manager {

	private Main main;
	private static Manager instance;

	public static Manager getInatance() {
		instance = instance == null ? new Manager() : instance;
		return instance;
	}
	public Main getMain() {

		main = new Main(MainActivity.getInstance());
		main.loadHost();
		
		main.loadData();
		return main;
	}
	
	
}
