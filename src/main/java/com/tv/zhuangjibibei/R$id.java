package com.tv.zhuangjibibei;

public final class R$id {
		public static final int snack=0x7f060000;

		public static final int rl_windo=0x7f060001;
		public static final int rl_main=0x7f060002;
		public static final int rl_top=0x7f060003;

		public static final int tv_title=0x7f060004;
		public static final int tv_divider=0x7f060005;


		//更新弹窗
		public static final int content_title=0x7f060006;

		public static final int tv_content=0x7f060007;

		public static final int tv_version=0x7f060008;

		public static final int tv_size=0x7f060009;


		/**
		 * The declaration order does not follow the values, so btn_right is entry 14 and btn_left
		 * is entry 13. Only uniqueness within type 0x06 and a match with the packaged layouts
		 * matter.
		 */
		public static final int btn_right=0x7f06000e;

		public static final int btn_left=0x7f06000d;

		public static final int rl_bottom=0x7f06000c;

		public static final int btn_gone=0x7f06000a;

		public static final int tv_ts=0x7f06000b;

		public static final int update_progress_bar=0x7f06000f;

		//提示用
		public static final int toast_text=0x7f060010;

		public static final int toast_img=0x7f060011;
	}
