package com.tv.zhuangjibibei;

public final class R$string {
		/**
		 * app_name is entry 1 and action_settings is entry 0, so declaration order is irrelevant.
		 */
		public static final int app_name=0x7f070001;
		public static final int action_settings=0x7f070000;

		public static final int hello_world=0x7f070002;

	}
