package com.tv.zhuangjibibei;

public final class R$layout {
        /**
         * Layout IDs use type 0x03, and activity_main is entry 0.
         */
        public static final int activity_main = 0x7f030000;

        public static final int dialog_update = 0x7f030001;

        public static final int grid = 0x7f030002;

        public static final int toast_item = 0x7f030003;

        public static final int toast_item2 = 0x7f030004;

    }
