package com.tv.zhuangjibibei;

/**
 * Drawable IDs use package 0x7f, type 0x02 and a four-digit hex entry, so app_skip_bt_focus,
 * 0x7f02000a, is entry 10. Each value must stay unique and match the packaged resources, or
 * lookups return the wrong drawable.
 */
public final class R$drawable {
        public static final int app_list_focus = 0x7f020000;
        public static final int app_popup_bg = 0x7f020001;
        public static final int app_popup_bt = 0x7f020002;
        public static final int app_popup_bt_focus = 0x7f020003;
        public static final int app_progress1 = 0x7f020004;
        public static final int app_progress2 = 0x7f020005;
        public static final int app_pulldown_1 = 0x7f020006;
        public static final int app_pulldown_2 = 0x7f020007;
        public static final int app_pulldown_3 = 0x7f020008;
        public static final int app_skip_bt = 0x7f020009;
        public static final int app_skip_bt_focus = 0x7f02000a;

        public static final int background = 0x7f02000b;
        public static final int bg = 0x7f02000c;
        public static final int bg_update_btn = 0x7f02000d;
        public static final int bg_update_btn_gone = 0x7f02000e;
        public static final int bj = 0x7f02000f;
        public static final int button_bg = 0x7f020010;
        public static final int ic_launcher = 0x7f020011;
        public static final int iut = 0x7f020012;
        public static final int menu = 0x7f020013;
        public static final int message_bg = 0x7f020014;
        public static final int progress_color_horizontal = 0x7f020015;
        public static final int pull_down_bg = 0x7f020016;
        public static final int recommend_bg = 0x7f020017;
        public static final int scrollbar = 0x7f020018;
        public static final int toast_shap = 0x7f020019;

        /**
         * Entries continue without gaps from 0x1a to 0x21 and must stay distinct from the entries
         * above.
         */
        public static final int umeng_update_btn_check_off_focused_holo_light = 0x7f02001a;
        public static final int umeng_update_btn_check_off_holo_light = 0x7f02001b;
        public static final int umeng_update_btn_check_off_pressed_holo_light = 0x7f02001c;
        public static final int umeng_update_btn_check_on_focused_holo_light = 0x7f02001d;
        public static final int umeng_update_btn_check_on_holo_light = 0x7f02001e;
        public static final int umeng_update_btn_check_on_pressed_holo_light = 0x7f02001f;
        public static final int umeng_update_close_bg_normal = 0x7f020020;
        public static final int umeng_update_close_bg_tap = 0x7f020021;

    }
