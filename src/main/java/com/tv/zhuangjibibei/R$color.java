package com.tv.zhuangjibibei;

public final class R$color {
		/**
		 * IDs follow 0xPPTTEEEE: package 0x7f, type 0x05, then the entry. For example,
		 * colorPrimaryDark is entry 3.
		 */
		public static final int button_solid=0x7f050000;
		
		 public static final int colorAccent = 0x7f050001;
	     public static final int colorPrimary = 0x7f050002;
	     public static final int colorPrimaryDark = 0x7f050003;
	     public static final int font_white = 0x7f050004;

	    public static final int message_bg = 0x7f050005;

	    public static final int translucent_background = 0x7f050006;
	}
