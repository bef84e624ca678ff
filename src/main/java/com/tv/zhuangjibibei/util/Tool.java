package com.tv.zhuangjibibei.util;

public class Tool {

	// 两段 [s1, s1+l1) 与 [s2, s2+l2) 是否重叠
	public static boolean checkLine(int s1, int l1, int s2, int l2) {
		return s1 < s2 + l2 && s2 < s1 + l1;
	}

	// 两段重叠的长度
	public static int lineOverlap(int s1, int l1, int s2, int l2) {
		return Math.min(s1 + l1, s2 + l2) - Math.max(s1, s2);
	}
}
