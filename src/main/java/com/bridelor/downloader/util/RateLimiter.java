/*
 * Lazily created singleton that grants tryAcquire only when at least 100 ms have passed since the
 * last grant; refusals do not move the window.
 */
package com.bridelor.downloader.util;

public class RateLimiter {
	private static RateLimiter instance;
	private long intervalMillis = 100;
	private long lastTriggerTime;
	
	private RateLimiter() {
	}
	
	public synchronized static RateLimiter getInstance() {
		if (instance == null) {
			instance = new RateLimiter();
		}
		return instance;
	}
	
	public synchronized boolean tryAcquire() {
		long time = System.currentTimeMillis();
		if (time - lastTriggerTime >= intervalMillis) {
			lastTriggerTime = time;
			return true;
		} else {
			return false;
		}
	}

}
