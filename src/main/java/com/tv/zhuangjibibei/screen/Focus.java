package com.tv.zhuangjibibei.screen;

/**
 * focusChanged sets the state isFocuzed reports, as FButton4 does.
 */
public interface Focus {
	void focusChanged(boolean focused);

	boolean isFocuzed();
}
