package com.tv.zhuangjibibei;

public final class R$dimen {
		/**
		 * Dimension IDs use type 0x04, and these two are entries 0 and 1.
		 */
		public static final int activity_horizontal_margin=0x7f040000;
		public static final int activity_vertical_margin=0x7f040001;
	}
