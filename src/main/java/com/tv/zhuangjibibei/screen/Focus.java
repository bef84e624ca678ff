package com.tv.zhuangjibibei.screen;

/**
 * focusChanged sets the state isFocuzed reports, as TextButton does.
 */
public interface Focus {
	void focusChanged(boolean focused);

	boolean isFocuzed();
}
