package me.hada.share;

public final class R {
    public static final class anim {
        public static final int loading=0x7f040000;
        public static final int menu_hide=0x7f040001;
        public static final int menu_show=0x7f040002;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f070001;
        public static final int black_10=0x7f070005;
        public static final int black_30=0x7f070002;
        public static final int black_50=0x7f070003;
        public static final int black_70=0x7f070006;
        public static final int black_90=0x7f070007;
        public static final int white=0x7f070000;
        public static final int white_50=0x7f070004;
    }
    public static final class dimen {
        public static final int pick_item_desc_text_size=0x7f090003;
        public static final int pick_item_flag_height=0x7f090005;
        public static final int pick_item_flag_width=0x7f090004;
        public static final int pick_item_height=0x7f090006;
        public static final int pick_item_icon_height=0x7f090001;
        public static final int pick_item_icon_width=0x7f090000;
        public static final int pick_item_title_text_size=0x7f090002;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int btn_10_selector=0x7f020001;
        public static final int btn_30_selector=0x7f020002;
        public static final int btn_50_selector=0x7f020003;
        public static final int btn_70_selector=0x7f020004;
        public static final int btn_add_files=0x7f020005;
        public static final int btn_back_normal=0x7f020006;
        public static final int btn_back_pressed=0x7f020007;
        public static final int btn_back_selector=0x7f020008;
        public static final int btn_check_buttonless_off=0x7f020009;
        public static final int btn_check_buttonless_on=0x7f02000a;
        public static final int btn_exit_normal=0x7f02000b;
        public static final int btn_exit_pressed=0x7f02000c;
        public static final int btn_exit_selector=0x7f02000d;
        public static final int btn_pc_normal=0x7f02000e;
        public static final int btn_pc_pressed=0x7f02000f;
        public static final int btn_pc_selector=0x7f020010;
        public static final int btn_refresh_normal=0x7f020011;
        public static final int btn_refresh_pressed=0x7f020012;
        public static final int btn_refresh_selector=0x7f020013;
        public static final int btn_text_selector=0x7f020014;
        public static final int default_icon_app=0x7f020015;
        public static final int default_icon_doc=0x7f020016;
        public static final int default_icon_image=0x7f020017;
        public static final int default_icon_music=0x7f020018;
        public static final int enter_arrow=0x7f020019;
        public static final int hook_checked=0x7f02001a;
        public static final int hook_unchecked=0x7f02001b;
        public static final int ic_launcher=0x7f02001c;
        public static final int ic_missing_thumbnail_picture=0x7f02001d;
        public static final int icon=0x7f02001e;
        public static final int icon_pc=0x7f02001f;
        public static final int image_connect_failed=0x7f020020;
        public static final int image_connect_pc_failed=0x7f020021;
        public static final int image_connect_pc_succeed=0x7f020022;
        public static final int image_connecting=0x7f020023;
        public static final int image_empty=0x7f020024;
        public static final int image_not_connect=0x7f020025;
        public static final int item_select_flag_selector=0x7f020026;
        public static final int list_item_music_icon=0x7f020027;
        public static final int loading_1=0x7f020028;
        public static final int loading_2=0x7f020029;
        public static final int loading_3=0x7f02002a;
        public static final int loading_4=0x7f02002b;
        public static final int loading_5=0x7f02002c;
        public static final int progress_horizontal=0x7f02002d;
        public static final int raido_selected=0x7f02002e;
        public static final int raido_unselected=0x7f02002f;
        public static final int state_error=0x7f020030;
        public static final int state_receive=0x7f020031;
        public static final int state_send=0x7f020032;
        public static final int state_succeed=0x7f020033;
        public static final int state_wait=0x7f020034;
        public static final int tab_app_normal=0x7f020035;
        public static final int tab_app_selected=0x7f020036;
        public static final int tab_bkgnd_selected=0x7f020037;
        public static final int tab_doc_normal=0x7f020038;
        public static final int tab_doc_selected=0x7f020039;
        public static final int tab_image_normal=0x7f02003a;
        public static final int tab_image_selected=0x7f02003b;
        public static final int tab_music_normal=0x7f02003c;
        public static final int tab_music_selected=0x7f02003d;
        public static final int tab_receive_normal=0x7f02003e;
        public static final int tab_receive_selected=0x7f02003f;
        public static final int tab_selector_app=0x7f020040;
        public static final int tab_selector_bkgnd=0x7f020041;
        public static final int tab_selector_doc=0x7f020042;
        public static final int tab_selector_image=0x7f020043;
        public static final int tab_selector_music=0x7f020044;
        public static final int tab_selector_receive=0x7f020045;
        public static final int tab_selector_share=0x7f020046;
        public static final int tab_selector_video=0x7f020047;
        public static final int tab_share_normal=0x7f020048;
        public static final int tab_share_selected=0x7f020049;
        public static final int tab_video_normal=0x7f02004a;
        public static final int tab_video_selected=0x7f02004b;
        public static final int video_overlay=0x7f02004c;
        public static final int welcome=0x7f02004d;
    }
    public static final class id {
        public static final int app_list=0x7f0a0004;
        public static final int btn_add_files=0x7f0a0036;
        public static final int btn_back=0x7f0a0000;
        public static final int btn_connect_pc=0x7f0a002c;
        public static final int btn_exit=0x7f0a0021;
        public static final int btn_function=0x7f0a0009;
        public static final int btn_ok=0x7f0a001d;
        public static final int btn_pc=0x7f0a000c;
        public static final int btn_refresh=0x7f0a0002;
        public static final int btn_share=0x7f0a000e;
        public static final int btn_tips=0x7f0a0034;
        public static final int downloadProgress=0x7f0a000d;
        public static final int exit=0x7f0a0031;
        public static final int grid_images=0x7f0a0010;
        public static final int image_check=0x7f0a0024;
        public static final int image_connect_state=0x7f0a0006;
        public static final int image_exchange_failed_ring_alert=0x7f0a0030;
        public static final int image_exchange_failed_vibrate_alert=0x7f0a002f;
        public static final int image_filter=0x7f0a002d;
        public static final int image_gallery=0x7f0a003c;
        public static final int image_loading=0x7f0a000a;
        public static final int image_raido=0x7f0a0018;
        public static final int image_threshold_0kb=0x7f0a0017;
        public static final int image_threshold_100kb=0x7f0a001a;
        public static final int image_threshold_1mb=0x7f0a001c;
        public static final int image_threshold_500kb=0x7f0a001b;
        public static final int image_threshold_50kb=0x7f0a0019;
        public static final int image_thumbnail=0x7f0a0037;
        public static final int item_check=0x7f0a0028;
        public static final int item_desc=0x7f0a0027;
        public static final int item_icon=0x7f0a0025;
        public static final int item_name=0x7f0a0026;
        public static final int layout_connect=0x7f0a0005;
        public static final int layout_connecting=0x7f0a0022;
        public static final int layout_disconnected=0x7f0a0020;
        public static final int layout_function=0x7f0a0008;
        public static final int layout_images=0x7f0a000f;
        public static final int layout_no_pc=0x7f0a002b;
        public static final int layout_pc=0x7f0a000b;
        public static final int layout_root=0x7f0a0003;
        public static final int layout_text_prompt=0x7f0a001e;
        public static final int layout_tips=0x7f0a0033;
        public static final int list_receive=0x7f0a0029;
        public static final int list_select_pc=0x7f0a002a;
        public static final int list_share=0x7f0a0032;
        public static final int no_images=0x7f0a0011;
        public static final int progress_trans=0x7f0a0039;
        public static final int tab_icon=0x7f0a0035;
        public static final int text_connect_prompt=0x7f0a0007;
        public static final int text_date=0x7f0a0014;
        public static final int text_file_name=0x7f0a0038;
        public static final int text_file_size=0x7f0a003a;
        public static final int text_image_filter=0x7f0a002e;
        public static final int text_name=0x7f0a0012;
        public static final int text_path=0x7f0a0015;
        public static final int text_pc_name=0x7f0a0023;
        public static final int text_prompt=0x7f0a0016;
        public static final int text_size=0x7f0a0013;
        public static final int text_title=0x7f0a0001;
        public static final int text_trans_speed=0x7f0a003b;
        public static final int view_divider=0x7f0a001f;
    }
    public static final class layout {
        public static final int activity_header=0x7f030000;
        public static final int app_activity=0x7f030001;
        public static final int connect_pc_activity=0x7f030002;
        public static final int connect_phone_activity=0x7f030003;
        public static final int download_notify_layout=0x7f030004;
        public static final int exchange_activity=0x7f030005;
        public static final int image_activity=0x7f030006;
        public static final int image_details_dialog=0x7f030007;
        public static final int image_filter_setting_activity=0x7f030008;
        public static final int main=0x7f030009;
        public static final int net_setting_activity=0x7f03000a;
        public static final int pc_list_item=0x7f03000b;
        public static final int pick_item=0x7f03000c;
        public static final int receive_list=0x7f03000d;
        public static final int select_pc_activity=0x7f03000e;
        public static final int setting_activity=0x7f03000f;
        public static final int share_list=0x7f030010;
        public static final int tab_page=0x7f030011;
        public static final int transmission_activity=0x7f030012;
        public static final int transmission_list_item_left=0x7f030013;
        public static final int transmission_list_item_right=0x7f030014;
        public static final int view_image_activity=0x7f030015;
        public static final int welcome_activity=0x7f030016;
        public static final int wifi_setting_activity=0x7f030017;
    }
    public static final class raw {
        public static final int shake=0x7f050000;
    }
    public static final class string {
        public static final int app_code=0x7f060002;
        public static final int app_name=0x7f060001;
        public static final int hello=0x7f060000;
    }
    public static final class style {
        public static final int btn_10=0x7f080003;
        public static final int btn_30=0x7f080004;
        public static final int custom_menu_animation=0x7f080000;
        public static final int horizontal_divider=0x7f080001;
        public static final int text_prompt=0x7f080005;
        public static final int vertical_divider=0x7f080002;
    }
    public static final class styleable {
        public static final int[] scrollbar = {
            0x01010063, 0x01010064, 0x01010065, 0x01010066,
            0x01010067, 0x01010068, 0x01010069, 0x0101007f,
            0x010100d0, 0x010100d1, 0x010100d2, 0x010100d3,
            0x010100d4, 0x010100d5, 0x010100d6, 0x010100d7,
            0x010100d8, 0x010100d9, 0x010100da, 0x010100db,
            0x010100dc, 0x010100dd, 0x010100de, 0x010100df,
            0x010100e0, 0x010100e1, 0x010100e2, 0x010100e3,
            0x010100e4, 0x010100e5, 0x010100e6, 0x010100e7,
            0x010100e8, 0x010100e9, 0x0101013f, 0x01010140,
            0x01010215, 0x01010216, 0x0101024e, 0x0101025e,
            0x0101026f, 0x01010273, 0x010102a8, 0x010102a9,
            0x010102aa
        };
        /**
          <p>
         * @attr name android:background
         */
        public static final int scrollbar_android_background = 12;
        /**
          <p>
         * @attr name android:clickable
         */
        public static final int scrollbar_android_clickable = 29;
        /**
          <p>
         * @attr name android:contentDescription
         */
        public static final int scrollbar_android_contentDescription = 41;
        /**
          <p>
         * @attr name android:drawingCacheQuality
         */
        public static final int scrollbar_android_drawingCacheQuality = 32;
        /**
          <p>
         * @attr name android:duplicateParentState
         */
        public static final int scrollbar_android_duplicateParentState = 33;
        /**
          <p>
         * @attr name android:fadeScrollbars
         */
        public static final int scrollbar_android_fadeScrollbars = 44;
        /**
          <p>
         * @attr name android:fadingEdge
         */
        public static final int scrollbar_android_fadingEdge = 23;
        /**
          <p>
         * @attr name android:fadingEdgeLength
         */
        public static final int scrollbar_android_fadingEdgeLength = 24;
        /**
          <p>
         * @attr name android:fitsSystemWindows
         */
        public static final int scrollbar_android_fitsSystemWindows = 21;
        /**
          <p>
         * @attr name android:focusable
         */
        public static final int scrollbar_android_focusable = 18;
        /**
          <p>
         * @attr name android:focusableInTouchMode
         */
        public static final int scrollbar_android_focusableInTouchMode = 19;
        /**
          <p>
         * @attr name android:hapticFeedbackEnabled
         */
        public static final int scrollbar_android_hapticFeedbackEnabled = 39;
        /**
          <p>
         * @attr name android:id
         */
        public static final int scrollbar_android_id = 8;
        /**
          <p>
         * @attr name android:isScrollContainer
         */
        public static final int scrollbar_android_isScrollContainer = 38;
        /**
          <p>
         * @attr name android:keepScreenOn
         */
        public static final int scrollbar_android_keepScreenOn = 37;
        /**
          <p>
         * @attr name android:longClickable
         */
        public static final int scrollbar_android_longClickable = 30;
        /**
          <p>
         * @attr name android:minHeight
         */
        public static final int scrollbar_android_minHeight = 35;
        /**
          <p>
         * @attr name android:minWidth
         */
        public static final int scrollbar_android_minWidth = 34;
        /**
          <p>
         * @attr name android:nextFocusDown
         */
        public static final int scrollbar_android_nextFocusDown = 28;
        /**
          <p>
         * @attr name android:nextFocusLeft
         */
        public static final int scrollbar_android_nextFocusLeft = 25;
        /**
          <p>
         * @attr name android:nextFocusRight
         */
        public static final int scrollbar_android_nextFocusRight = 26;
        /**
          <p>
         * @attr name android:nextFocusUp
         */
        public static final int scrollbar_android_nextFocusUp = 27;
        /**
          <p>
         * @attr name android:onClick
         */
        public static final int scrollbar_android_onClick = 40;
        /**
          <p>
         * @attr name android:padding
         */
        public static final int scrollbar_android_padding = 13;
        /**
          <p>
         * @attr name android:paddingBottom
         */
        public static final int scrollbar_android_paddingBottom = 17;
        /**
          <p>
         * @attr name android:paddingLeft
         */
        public static final int scrollbar_android_paddingLeft = 14;
        /**
          <p>
         * @attr name android:paddingRight
         */
        public static final int scrollbar_android_paddingRight = 16;
        /**
          <p>
         * @attr name android:paddingTop
         */
        public static final int scrollbar_android_paddingTop = 15;
        /**
          <p>
         * @attr name android:saveEnabled
         */
        public static final int scrollbar_android_saveEnabled = 31;
        /**
          <p>
         * @attr name android:scrollX
         */
        public static final int scrollbar_android_scrollX = 10;
        /**
          <p>
         * @attr name android:scrollY
         */
        public static final int scrollbar_android_scrollY = 11;
        /**
          <p>
         * @attr name android:scrollbarAlwaysDrawHorizontalTrack
         */
        public static final int scrollbar_android_scrollbarAlwaysDrawHorizontalTrack = 5;
        /**
          <p>
         * @attr name android:scrollbarAlwaysDrawVerticalTrack
         */
        public static final int scrollbar_android_scrollbarAlwaysDrawVerticalTrack = 6;
        /**
          <p>
         * @attr name android:scrollbarDefaultDelayBeforeFade
         */
        public static final int scrollbar_android_scrollbarDefaultDelayBeforeFade = 43;
        /**
          <p>
         * @attr name android:scrollbarFadeDuration
         */
        public static final int scrollbar_android_scrollbarFadeDuration = 42;
        /**
          <p>
         * @attr name android:scrollbarSize
         */
        public static final int scrollbar_android_scrollbarSize = 0;
        /**
          <p>
         * @attr name android:scrollbarStyle
         */
        public static final int scrollbar_android_scrollbarStyle = 7;
        /**
          <p>
         * @attr name android:scrollbarThumbHorizontal
         */
        public static final int scrollbar_android_scrollbarThumbHorizontal = 1;
        /**
          <p>
         * @attr name android:scrollbarThumbVertical
         */
        public static final int scrollbar_android_scrollbarThumbVertical = 2;
        /**
          <p>
         * @attr name android:scrollbarTrackHorizontal
         */
        public static final int scrollbar_android_scrollbarTrackHorizontal = 3;
        /**
          <p>
         * @attr name android:scrollbarTrackVertical
         */
        public static final int scrollbar_android_scrollbarTrackVertical = 4;
        /**
          <p>
         * @attr name android:scrollbars
         */
        public static final int scrollbar_android_scrollbars = 22;
        /**
          <p>
         * @attr name android:soundEffectsEnabled
         */
        public static final int scrollbar_android_soundEffectsEnabled = 36;
        /**
          <p>
         * @attr name android:tag
         */
        public static final int scrollbar_android_tag = 9;
        /**
          <p>
         * @attr name android:visibility
         */
        public static final int scrollbar_android_visibility = 20;
    };
}
