package org.calnenia.android.barcode;

public final class R {
    
    public static final class animator {
        public static int bottom_prompt_chip_enter = 0x7f020000;
    }
    
    public static final class color {
        public static int barcode_field_box_stroke = 0x7f060025;
        public static int barcode_reticle_background = 0x7f060026;
        public static int barcode_reticle_stroke = 0x7f060027;
        public static int black = 0x7f060029;
        public static int dark = 0x7f060050;
        public static int reticle_ripple = 0x7f060347;
        public static int transparent = 0x7f06035d;
        public static int white = 0x7f060363;
    }
    
    public static final class dimen {
        public static int barcode_reticle_corner_radius = 0x7f070055;
        public static int barcode_reticle_ripple_size_offset = 0x7f070056;
        public static int barcode_reticle_ripple_stroke_width = 0x7f070057;
        public static int barcode_reticle_stroke_width = 0x7f070058;
        public static int bottom_prompt_chip_corner_radius = 0x7f070067;
        public static int bottom_prompt_chip_margin_bottom = 0x7f070068;
        public static int bottom_prompt_chip_text_size = 0x7f070069;
        public static int search_button_margin_bottom = 0x7f070388;
        public static int search_button_text_size = 0x7f070389;
        public static int search_progress_bar_size = 0x7f07038a;
        public static int top_action_bar_height = 0x7f0703ab;
        public static int top_action_bar_padding_horizontal = 0x7f0703ac;
        public static int top_action_button_padding = 0x7f0703ad;

    }
    
    public static final class drawable {
        public static int barcode_field_box = 0x7f08008c;
        public static int camera_flash = 0x7f0800af;
        public static int ic_close_vd_white_24 = 0x7f080141;
        public static int ic_flash_off_vd_white_24 = 0x7f080146;
        public static int ic_flash_on_vd_white_24 = 0x7f080147;
        public static int ic_image_search_vd_black_24 = 0x7f08014a;
        public static int ic_settings_vd_white_24 = 0x7f08015f;
        public static int top_action_bar_scrim = 0x7f080224;
    }
    
    public static final class id {
        public static int bottom_prompt_chip = 0x7f0900bc;
        public static int camera_preview = 0x7f0900e1;
        public static int camera_preview_graphic_overlay = 0x7f0900e2;
        public static int close_button = 0x7f09013c;
        public static int flash_button = 0x7f090264;
        public static int product_search_button = 0x7f090472;
        public static int search_progress_bar = 0x7f0904e7;
        public static int settings_button = 0x7f0904f2;
        public static int settings_container = 0x7f0904f3;
        public static int static_overlay_container = 0x7f09053b;
    }
    
    public static final class layout {
        public static int activity_live_barcode = 0x7f0c001f;
        public static int activity_settings = 0x7f0c0020;
        public static int camera_preview_overlay = 0x7f0c0056;
        public static int top_action_bar_in_live_camera = 0x7f0c0157;
    }
    
    public static final class string {
        public static int android_barcode_cd_close_button = 0x7f120089;
        public static int android_barcode_cd_flash_button = 0x7f12008a;
        public static int android_barcode_cd_settings_button = 0x7f12008b;
        public static int android_barcode_pref_category_barcode_detection = 0x7f12008c;
        public static int android_barcode_pref_category_camera = 0x7f12008d;
        public static int android_barcode_pref_category_reset = 0x7f12008e;
        public static int android_barcode_pref_key_barcode_reticle_height = 0x7f12008f;
        public static int android_barcode_pref_key_barcode_reticle_width = 0x7f120090;
        public static int android_barcode_pref_key_enable_barcode_size_check = 0x7f120091;
        public static int android_barcode_pref_key_minimum_barcode_width = 0x7f120092;
        public static int android_barcode_pref_key_rear_camera_picture_size = 0x7f120093;
        public static int android_barcode_pref_key_rear_camera_preview_size = 0x7f120094;
        public static int android_barcode_pref_key_reset_prefs = 0x7f120095;
        public static int android_barcode_pref_msg_reset_prefs = 0x7f120096;
        public static int android_barcode_pref_summary_barcode_reticle_height = 0x7f120097;
        public static int android_barcode_pref_summary_barcode_reticle_width = 0x7f120098;
        public static int android_barcode_pref_summary_enable_barcode_size_check = 0x7f120099;
        public static int android_barcode_pref_summary_minimum_barcode_width = 0x7f12009a;
        public static int android_barcode_pref_title_barcode_reticle_height = 0x7f12009b;
        public static int android_barcode_pref_title_barcode_reticle_width = 0x7f12009c;
        public static int android_barcode_pref_title_enable_barcode_size_check = 0x7f12009d;
        public static int android_barcode_pref_title_minimum_barcode_width = 0x7f12009e;
        public static int android_barcode_pref_title_rear_camera_preview_size = 0x7f12009f;
        public static int android_barcode_pref_title_reset_prefs = 0x7f1200a0;
        public static int android_barcode_product_search_button = 0x7f1200a1;
        public static int android_barcode_prompt_move_camera_closer = 0x7f1200a2;
        public static int android_barcode_prompt_point_at_a_barcode = 0x7f1200a3;
        public static int android_barcode_prompt_searching = 0x7f1200a4;
        public static int android_barcode_settings_title = 0x7f1200a5;
    }
    
    public static final class style {
        public static int BarcodeScanningAppTheme = 0x7f13000d;
    }
    
    public static final class xml {
        public static int barcode_preferences = 0x7f150004;
    }
    
}
