package com.tv.zhuangjibibei;

/**
 * Empty, because no attribute resource IDs are declared here.
 */
public final class R$attr {
	}
