/*
 * Callback for an asynchronous result; the downloaders pass the response text, or null on failure.
 */
package com.tv.zhuangjibibei.download;

public interface Complete {
	public void complete(Object obj);
}
