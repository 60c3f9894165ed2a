package androidx.core;

public final class R {
    private R() {
    }

    public static final class styleable {
        public static final int[] ColorStateListItem;
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;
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
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] GradientColor;
        public static final int[] GradientColorItem;
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;

        private styleable() {
        }

        static {
            FontFamily = new int[]{attr.fontProviderAuthority, attr.fontProviderCerts, attr.fontProviderFetchStrategy, attr.fontProviderFetchTimeout, attr.fontProviderPackage, attr.fontProviderQuery};
            FontFamilyFont = new int[]{android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, android.R.attr.ttcIndex, android.R.attr.fontVariationSettings, attr.font, attr.fontStyle, attr.fontVariationSettings, attr.fontWeight, attr.ttcIndex};
            GradientColor = new int[]{android.R.attr.startColor, android.R.attr.endColor, android.R.attr.type, android.R.attr.centerX, android.R.attr.centerY, android.R.attr.gradientRadius, android.R.attr.tileMode, android.R.attr.centerColor, android.R.attr.startX, android.R.attr.startY, android.R.attr.endX, android.R.attr.endY};
            GradientColorItem = new int[]{android.R.attr.color, android.R.attr.offset};
            ColorStateListItem = new int[]{android.R.attr.color, android.R.attr.alpha, attr.alpha};
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131558659;
        public static final int TextAppearance_Compat_Notification_Info = 2131558660;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131558662;
        public static final int TextAppearance_Compat_Notification_Time = 2131558665;
        public static final int TextAppearance_Compat_Notification_Title = 2131558667;
        public static final int Widget_Compat_NotificationActionContainer = 2131558773;
        public static final int Widget_Compat_NotificationActionText = 2131558774;

        private style() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131493018;

        private string() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131296297;
        public static final int notification_action_tombstone = 2131296298;
        public static final int notification_template_custom_big = 2131296305;
        public static final int notification_template_icon_group = 2131296306;
        public static final int notification_template_part_chronometer = 2131296310;
        public static final int notification_template_part_time = 2131296311;

        private layout() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131230725;

        private integer() {
        }
    }

    public static final class id {
        public static final int action_container = 2131165198;
        public static final int action_divider = 2131165200;
        public static final int action_image = 2131165201;
        public static final int action_text = 2131165207;
        public static final int actions = 2131165208;
        public static final int async = 2131165217;
        public static final int blocking = 2131165221;
        public static final int chronometer = 2131165237;
        public static final int forever = 2131165271;
        public static final int icon = 2131165275;
        public static final int icon_group = 2131165276;
        public static final int info = 2131165280;
        public static final int italic = 2131165282;
        public static final int line1 = 2131165286;
        public static final int line3 = 2131165287;
        public static final int normal = 2131165298;
        public static final int notification_background = 2131165300;
        public static final int notification_main_column = 2131165301;
        public static final int notification_main_column_container = 2131165302;
        public static final int right_icon = 2131165321;
        public static final int right_side = 2131165322;
        public static final int tag_transition_group = 2131165354;
        public static final int tag_unhandled_key_event_manager = 2131165355;
        public static final int tag_unhandled_key_listeners = 2131165356;
        public static final int text = 2131165357;
        public static final int text2 = 2131165358;
        public static final int time = 2131165361;
        public static final int title = 2131165363;

        private id() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131099788;
        public static final int notification_bg = 2131099789;
        public static final int notification_bg_low = 2131099790;
        public static final int notification_bg_low_normal = 2131099791;
        public static final int notification_bg_low_pressed = 2131099792;
        public static final int notification_bg_normal = 2131099793;
        public static final int notification_bg_normal_pressed = 2131099794;
        public static final int notification_icon_background = 2131099795;
        public static final int notification_template_icon_bg = 2131099796;
        public static final int notification_template_icon_low_bg = 2131099797;
        public static final int notification_tile_bg = 2131099798;
        public static final int notify_panel_notification_icon_bg = 2131099799;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131034208;
        public static final int compat_button_inset_vertical_material = 2131034209;
        public static final int compat_button_padding_horizontal_material = 2131034210;
        public static final int compat_button_padding_vertical_material = 2131034211;
        public static final int compat_control_corner_material = 2131034212;
        public static final int compat_notification_large_icon_max_height = 2131034213;
        public static final int compat_notification_large_icon_max_width = 2131034214;
        public static final int notification_action_icon_size = 2131034224;
        public static final int notification_action_text_size = 2131034225;
        public static final int notification_big_circle_margin = 2131034226;
        public static final int notification_content_margin_start = 2131034227;
        public static final int notification_large_icon_height = 2131034228;
        public static final int notification_large_icon_width = 2131034229;
        public static final int notification_main_column_padding_top = 2131034230;
        public static final int notification_media_narrow_margin = 2131034231;
        public static final int notification_right_icon_size = 2131034232;
        public static final int notification_right_side_padding_top = 2131034233;
        public static final int notification_small_icon_background_padding = 2131034234;
        public static final int notification_small_icon_size_as_large = 2131034235;
        public static final int notification_subtext_size = 2131034236;
        public static final int notification_top_pad = 2131034237;
        public static final int notification_top_pad_large_text = 2131034238;

        private dimen() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2130968678;
        public static final int notification_icon_bg_color = 2130968679;
        public static final int ripple_material_light = 2130968690;
        public static final int secondary_text_default_material_light = 2130968692;

        private color() {
        }
    }

    public static final class attr {
        public static final int alpha = 2130837546;
        public static final int font = 2130837649;
        public static final int fontProviderAuthority = 2130837651;
        public static final int fontProviderCerts = 2130837652;
        public static final int fontProviderFetchStrategy = 2130837653;
        public static final int fontProviderFetchTimeout = 2130837654;
        public static final int fontProviderPackage = 2130837655;
        public static final int fontProviderQuery = 2130837656;
        public static final int fontStyle = 2130837657;
        public static final int fontVariationSettings = 2130837658;
        public static final int fontWeight = 2130837659;
        public static final int ttcIndex = 2130837796;

        private attr() {
        }
    }
}
