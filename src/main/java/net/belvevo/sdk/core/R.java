package net.belvevo.sdk.core;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int font = 0x7f04012d;
        public static final int fontProviderAuthority = 0x7f04012f;
        public static final int fontProviderCerts = 0x7f040130;
        public static final int fontProviderFetchStrategy = 0x7f040131;
        public static final int fontProviderFetchTimeout = 0x7f040132;
        public static final int fontProviderPackage = 0x7f040133;
        public static final int fontProviderQuery = 0x7f040134;
        public static final int fontStyle = 0x7f040136;
        public static final int fontWeight = 0x7f040138;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f050000;

        private bool() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 0x7f0600ab;
        public static final int notification_icon_bg_color = 0x7f0600ac;
        public static final int notification_material_background_media_default_color = 0x7f0600ad;
        public static final int primary_text_default_material_dark = 0x7f0600b3;
        public static final int ripple_material_light = 0x7f0600b9;
        public static final int secondary_text_default_material_dark = 0x7f0600ba;
        public static final int secondary_text_default_material_light = 0x7f0600bb;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f070084;
        public static final int compat_button_inset_vertical_material = 0x7f070085;
        public static final int compat_button_padding_horizontal_material = 0x7f070086;
        public static final int compat_button_padding_vertical_material = 0x7f070087;
        public static final int compat_control_corner_material = 0x7f070088;
        public static final int notification_action_icon_size = 0x7f0700df;
        public static final int notification_action_text_size = 0x7f0700e0;
        public static final int notification_big_circle_margin = 0x7f0700e1;
        public static final int notification_content_margin_start = 0x7f0700e2;
        public static final int notification_large_icon_height = 0x7f0700e3;
        public static final int notification_large_icon_width = 0x7f0700e4;
        public static final int notification_main_column_padding_top = 0x7f0700e5;
        public static final int notification_media_narrow_margin = 0x7f0700e6;
        public static final int notification_right_icon_size = 0x7f0700e7;
        public static final int notification_right_side_padding_top = 0x7f0700e8;
        public static final int notification_small_icon_background_padding = 0x7f0700e9;
        public static final int notification_small_icon_size_as_large = 0x7f0700ea;
        public static final int notification_subtext_size = 0x7f0700eb;
        public static final int notification_top_pad = 0x7f0700ec;
        public static final int notification_top_pad_large_text = 0x7f0700ed;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 0x7f0801ba;
        public static final int notification_bg = 0x7f0801bb;
        public static final int notification_bg_low = 0x7f0801bc;
        public static final int notification_bg_low_normal = 0x7f0801bd;
        public static final int notification_bg_low_pressed = 0x7f0801be;
        public static final int notification_bg_normal = 0x7f0801bf;
        public static final int notification_bg_normal_pressed = 0x7f0801c0;
        public static final int notification_icon_background = 0x7f0801c1;
        public static final int notification_template_icon_bg = 0x7f0801c2;
        public static final int notification_template_icon_low_bg = 0x7f0801c3;
        public static final int notification_tile_bg = 0x7f0801c4;
        public static final int notify_panel_notification_icon_bg = 0x7f0801c5;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action0 = 0x7f0a002e;
        public static final int action_container = 0x7f0a0039;
        public static final int action_divider = 0x7f0a003b;
        public static final int action_image = 0x7f0a003c;
        public static final int action_text = 0x7f0a0043;
        public static final int actions = 0x7f0a0044;
        public static final int async = 0x7f0a00a2;
        public static final int blocking = 0x7f0a00b1;
        public static final int cancel_action = 0x7f0a00c1;
        public static final int chronometer = 0x7f0a00cd;
        public static final int end_padder = 0x7f0a0100;
        public static final int forever = 0x7f0a012c;
        public static final int icon = 0x7f0a0151;
        public static final int icon_group = 0x7f0a0153;
        public static final int info = 0x7f0a015d;
        public static final int italic = 0x7f0a0162;
        public static final int line1 = 0x7f0a0170;
        public static final int line3 = 0x7f0a0171;
        public static final int media_actions = 0x7f0a01f9;
        public static final int normal = 0x7f0a0235;
        public static final int notification_background = 0x7f0a0237;
        public static final int notification_main_column = 0x7f0a0238;
        public static final int notification_main_column_container = 0x7f0a0239;
        public static final int right_icon = 0x7f0a0264;
        public static final int right_side = 0x7f0a0265;
        public static final int status_bar_latest_event_content = 0x7f0a029d;
        public static final int text = 0x7f0a02b7;
        public static final int text2 = 0x7f0a02b8;
        public static final int time = 0x7f0a02bd;
        public static final int title = 0x7f0a02c1;

        private id() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 0x7f0b0005;
        public static final int google_play_services_version = 0x7f0b000d;
        public static final int status_bar_notification_info_maxnum = 0x7f0b0011;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 0x7f0d0080;
        public static final int notification_action_tombstone = 0x7f0d0081;
        public static final int notification_media_action = 0x7f0d0082;
        public static final int notification_media_cancel_action = 0x7f0d0083;
        public static final int notification_template_big_media = 0x7f0d0084;
        public static final int notification_template_big_media_custom = 0x7f0d0085;
        public static final int notification_template_big_media_narrow = 0x7f0d0086;
        public static final int notification_template_big_media_narrow_custom = 0x7f0d0087;
        public static final int notification_template_custom_big = 0x7f0d0088;
        public static final int notification_template_icon_group = 0x7f0d0089;
        public static final int notification_template_lines_media = 0x7f0d008a;
        public static final int notification_template_media = 0x7f0d008b;
        public static final int notification_template_media_custom = 0x7f0d008c;
        public static final int notification_template_part_chronometer = 0x7f0d008d;
        public static final int notification_template_part_time = 0x7f0d008e;

        private layout() {
        }
    }

    public static final class string {
        public static final int common_google_play_services_unknown_issue = 0x7f120078;
        public static final int status_bar_notification_info_overflow = 0x7f120123;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f13015a;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f13015b;
        public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f13015c;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f13015d;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f13015e;
        public static final int TextAppearance_Compat_Notification_Media = 0x7f13015f;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f130160;
        public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f130161;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f130162;
        public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f130163;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f1301db;
        public static final int Widget_Compat_NotificationActionText = 0x7f1301dc;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] FontFamily = {
            0x7f04012f, 0x7f040130, 0x7f040131, 0x7f040132, 0x7f040133, 0x7f040134, 0x7f040135
        };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int FontFamily_fontProviderSystemFontFamily = 6;
        public static final int[] FontFamilyFont = {
            0x01010532,
            0x01010533,
            0x0101053f,
            0x0101056f,
            0x01010570,
            0x7f04012d,
            0x7f040136,
            0x7f040137,
            0x7f040138,
            0x7f0402b6
        };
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

        private styleable() {
        }
    }
}
