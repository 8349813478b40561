package com.ralrarex.approovsdk;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int buttonSize = 0x7f020044;
        public static final int circleCrop = 0x7f020052;
        public static final int colorScheme = 0x7f020061;
        public static final int font = 0x7f02008e;
        public static final int fontProviderAuthority = 0x7f020090;
        public static final int fontProviderCerts = 0x7f020091;
        public static final int fontProviderFetchStrategy = 0x7f020092;
        public static final int fontProviderFetchTimeout = 0x7f020093;
        public static final int fontProviderPackage = 0x7f020094;
        public static final int fontProviderQuery = 0x7f020095;
        public static final int fontStyle = 0x7f020096;
        public static final int fontWeight = 0x7f020098;
        public static final int imageAspectRatio = 0x7f0200ed;
        public static final int imageAspectRatioAdjust = 0x7f0200ee;
        public static final int scopeUris = 0x7f02014d;
    }

    public static final class color {
        private color() {
        }

        public static final int common_google_signin_btn_text_dark = 0x7f040033;
        public static final int common_google_signin_btn_text_dark_default = 0x7f040034;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f040035;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f040036;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f040037;
        public static final int common_google_signin_btn_text_light = 0x7f040038;
        public static final int common_google_signin_btn_text_light_default = 0x7f040039;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f04003a;
        public static final int common_google_signin_btn_text_light_focused = 0x7f04003b;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f04003c;
        public static final int common_google_signin_btn_tint = 0x7f04003d;
        public static final int notification_action_color_filter = 0x7f040081;
        public static final int notification_icon_bg_color = 0x7f040082;
        public static final int notification_material_background_media_default_color = 0x7f040083;
        public static final int primary_text_default_material_dark = 0x7f040088;
        public static final int ripple_material_light = 0x7f04008d;
        public static final int secondary_text_default_material_dark = 0x7f04008e;
        public static final int secondary_text_default_material_light = 0x7f04008f;
    }

    public static final class bool {
        private bool() {
        }

        public static final int abc_action_bar_embed_tabs = 0x7f030000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int common_full_open_on_phone = 0x7f06005d;
        public static final int common_google_signin_btn_icon_dark = 0x7f06005e;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f06005f;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f060060;
        public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f060061;
        public static final int common_google_signin_btn_icon_disabled = 0x7f060062;
        public static final int common_google_signin_btn_icon_light = 0x7f060063;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f060064;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f060065;
        public static final int common_google_signin_btn_icon_light_normal_background = 0x7f060066;
        public static final int common_google_signin_btn_text_dark = 0x7f060067;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f060068;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f060069;
        public static final int common_google_signin_btn_text_dark_normal_background = 0x7f06006a;
        public static final int common_google_signin_btn_text_disabled = 0x7f06006b;
        public static final int common_google_signin_btn_text_light = 0x7f06006c;
        public static final int common_google_signin_btn_text_light_focused = 0x7f06006d;
        public static final int common_google_signin_btn_text_light_normal = 0x7f06006e;
        public static final int common_google_signin_btn_text_light_normal_background = 0x7f06006f;
        public static final int googleg_disabled_color_18 = 0x7f060090;
        public static final int googleg_standard_color_18 = 0x7f060091;
        public static final int notification_action_background = 0x7f06009c;
        public static final int notification_bg = 0x7f06009d;
        public static final int notification_bg_low = 0x7f06009e;
        public static final int notification_bg_low_normal = 0x7f06009f;
        public static final int notification_bg_low_pressed = 0x7f0600a0;
        public static final int notification_bg_normal = 0x7f0600a1;
        public static final int notification_bg_normal_pressed = 0x7f0600a2;
        public static final int notification_icon_background = 0x7f0600a3;
        public static final int notification_template_icon_bg = 0x7f0600a4;
        public static final int notification_template_icon_low_bg = 0x7f0600a5;
        public static final int notification_tile_bg = 0x7f0600a6;
        public static final int notify_panel_notification_icon_bg = 0x7f0600a7;
    }

    public static final class id {
        private id() {
        }

        public static final int action0 = 0x7f07000c;
        public static final int action_container = 0x7f070014;
        public static final int action_divider = 0x7f070016;
        public static final int action_image = 0x7f070017;
        public static final int action_text = 0x7f07001d;
        public static final int actions = 0x7f07001e;
        public static final int adjust_height = 0x7f070021;
        public static final int adjust_width = 0x7f070022;
        public static final int async = 0x7f070027;
        public static final int auto = 0x7f070028;
        public static final int blocking = 0x7f07002f;
        public static final int cancel_action = 0x7f07003c;
        public static final int chronometer = 0x7f070047;
        public static final int dark = 0x7f07004f;
        public static final int end_padder = 0x7f07005f;
        public static final int forever = 0x7f07006e;
        public static final int icon = 0x7f0700c7;
        public static final int icon_group = 0x7f0700c8;
        public static final int icon_only = 0x7f0700c9;
        public static final int info = 0x7f0700cd;
        public static final int italic = 0x7f0700ce;
        public static final int light = 0x7f0700d3;
        public static final int line1 = 0x7f0700d4;
        public static final int line3 = 0x7f0700d5;
        public static final int media_actions = 0x7f0700dd;
        public static final int none = 0x7f0700e5;
        public static final int normal = 0x7f0700e6;
        public static final int notification_background = 0x7f0700e7;
        public static final int notification_main_column = 0x7f0700e8;
        public static final int notification_main_column_container = 0x7f0700e9;
        public static final int right_icon = 0x7f070105;
        public static final int right_side = 0x7f070106;
        public static final int standard = 0x7f070130;
        public static final int status_bar_latest_event_content = 0x7f070132;
        public static final int text = 0x7f070139;
        public static final int text2 = 0x7f07013a;
        public static final int time = 0x7f07013d;
        public static final int title = 0x7f07013e;
        public static final int wide = 0x7f070151;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 0x7f050050;
        public static final int compat_button_inset_vertical_material = 0x7f050051;
        public static final int compat_button_padding_horizontal_material = 0x7f050052;
        public static final int compat_button_padding_vertical_material = 0x7f050053;
        public static final int compat_control_corner_material = 0x7f050054;
        public static final int notification_action_icon_size = 0x7f050085;
        public static final int notification_action_text_size = 0x7f050086;
        public static final int notification_big_circle_margin = 0x7f050087;
        public static final int notification_content_margin_start = 0x7f050088;
        public static final int notification_large_icon_height = 0x7f050089;
        public static final int notification_large_icon_width = 0x7f05008a;
        public static final int notification_main_column_padding_top = 0x7f05008b;
        public static final int notification_media_narrow_margin = 0x7f05008c;
        public static final int notification_right_icon_size = 0x7f05008d;
        public static final int notification_right_side_padding_top = 0x7f05008e;
        public static final int notification_small_icon_background_padding = 0x7f05008f;
        public static final int notification_small_icon_size_as_large = 0x7f050090;
        public static final int notification_subtext_size = 0x7f050091;
        public static final int notification_top_pad = 0x7f050092;
        public static final int notification_top_pad_large_text = 0x7f050093;
    }

    public static final class integer {
        private integer() {
        }

        public static final int cancel_button_image_alpha = 0x7f080002;
        public static final int google_play_services_version = 0x7f080007;
        public static final int status_bar_notification_info_maxnum = 0x7f08000a;
    }

    public static final class layout {
        private layout() {
        }

        public static final int notification_action = 0x7f090045;
        public static final int notification_action_tombstone = 0x7f090046;
        public static final int notification_media_action = 0x7f090047;
        public static final int notification_media_cancel_action = 0x7f090048;
        public static final int notification_template_big_media = 0x7f090049;
        public static final int notification_template_big_media_custom = 0x7f09004a;
        public static final int notification_template_big_media_narrow = 0x7f09004b;
        public static final int notification_template_big_media_narrow_custom = 0x7f09004c;
        public static final int notification_template_custom_big = 0x7f09004d;
        public static final int notification_template_icon_group = 0x7f09004e;
        public static final int notification_template_lines_media = 0x7f09004f;
        public static final int notification_template_media = 0x7f090050;
        public static final int notification_template_media_custom = 0x7f090051;
        public static final int notification_template_part_chronometer = 0x7f090052;
        public static final int notification_template_part_time = 0x7f090053;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f0d0028;
        public static final int common_google_play_services_enable_button = 0x7f0d0047;
        public static final int common_google_play_services_enable_text = 0x7f0d0048;
        public static final int common_google_play_services_enable_title = 0x7f0d0049;
        public static final int common_google_play_services_install_button = 0x7f0d004a;
        public static final int common_google_play_services_install_text = 0x7f0d004b;
        public static final int common_google_play_services_install_title = 0x7f0d004c;
        public static final int common_google_play_services_notification_channel_name = 0x7f0d004d;
        public static final int common_google_play_services_notification_ticker = 0x7f0d004e;
        public static final int common_google_play_services_unknown_issue = 0x7f0d004f;
        public static final int common_google_play_services_unsupported_text = 0x7f0d0050;
        public static final int common_google_play_services_update_button = 0x7f0d0051;
        public static final int common_google_play_services_update_text = 0x7f0d0052;
        public static final int common_google_play_services_update_title = 0x7f0d0053;
        public static final int common_google_play_services_updating_text = 0x7f0d0054;
        public static final int common_google_play_services_wear_update_text = 0x7f0d0055;
        public static final int common_open_on_phone = 0x7f0d0056;
        public static final int common_signin_button_text = 0x7f0d0057;
        public static final int common_signin_button_text_long = 0x7f0d0058;
        public static final int status_bar_notification_info_overflow = 0x7f0d00e7;
    }

    public static final class style {
        private style() {
        }

        public static final int TextAppearance_Compat_Notification = 0x7f0e0106;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0e0107;
        public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f0e0108;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0e0109;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f0e010a;
        public static final int TextAppearance_Compat_Notification_Media = 0x7f0e010b;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0e010c;
        public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f0e010d;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0e010e;
        public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f0e010f;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0e0188;
        public static final int Widget_Compat_NotificationActionText = 0x7f0e0189;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] FontFamily = { 0x7f020090, 0x7f020091, 0x7f020092, 0x7f020093, 0x7f020094, 0x7f020095 };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int[] FontFamilyFont = { android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, android.R.attr.ttcIndex, android.R.attr.fontVariationSettings,
                0x7f02008e, 0x7f020096, 0x7f020097, 0x7f020098, 0x7f020194 };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] LoadingImageView = { 0x7f020052, 0x7f0200ed, 0x7f0200ee };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = { 0x7f020044, 0x7f020061, 0x7f02014d };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
