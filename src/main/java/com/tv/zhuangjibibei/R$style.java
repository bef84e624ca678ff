package com.tv.zhuangjibibei;

public final class R$style {
        public static final int AppBaseTheme=0x7f080000;

		public static final int AppTheme=0x7f080001;
		//dialog theme
		public static final int CustomDialogWithoutTitle=0x7f080002;
		/**
		 * MyDialogStyle is entry 4 and Dialog is entry 3, so only unique values matter.
		 */
		public static final int MyDialogStyle=0x7f080004;

		public static final int Dialog=0x7f080003;

		public static final int progressBarHorizontal_color=0x7f080005;
	}
