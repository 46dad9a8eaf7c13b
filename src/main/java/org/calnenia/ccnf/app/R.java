package org.calnenia.ccnf.app;

public final class R {
  public static final class color {
    public static int accent=0x7f060019;

    public static int customtimepicker_divider=0x7f06004e;

    public static int customtimepicker_theme=0x7f06004f;

    public static int ic_launcher_background=0x7f06009f;

    public static int myday_meal_background=0x7f060335;

    public static int primary=0x7f06033d;

    public static int primary_dark=0x7f06033e;
  }

  public static final class drawable {
    public static int ccnf_logo_huge=0x7f0800ca;

    public static int ccnf_logo_medium=0x7f0800cb;

    public static int ccnf_logo_notification=0x7f0800cc;

    public static int launch_screen=0x7f08016b;
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0f0000;

    public static int ic_launcher_foreground=0x7f0f0001;

    public static int ic_launcher_round=0x7f0f0002;
  }

  public static final class string {
    public static int add_new_food_basic_values_option_more_basic_values=0x7f120048;

    public static int admob_unit_id_banner=0x7f120084;

    public static int app_name=0x7f1200a8;

    public static int app_name_pro=0x7f1200a9;

    public static int billing_current_lifetime=0x7f1200d8;

    public static int billing_current_prefix=0x7f1200d9;

    public static int billing_license_ending_big_line1=0x7f1200f5;

    public static int billing_license_ending_big_line2=0x7f1200f6;

    public static int billing_license_ending_big_summary=0x7f1200f7;

    public static int billing_license_ending_regular_text=0x7f1200f8;

    public static int billing_license_ending_regular_ticker=0x7f1200f9;

    public static int com_google_firebase_crashlytics_mapping_file_id=0x7f120190;

    public static int com_google_firebase_crashlytics_version_control_info=0x7f120191;

    public static int default_web_client_id=0x7f120271;

    public static int firebase_database_url=0x7f1203da;

    public static int gcm_defaultSenderId=0x7f1203e0;

    public static int google_api_key=0x7f1203e4;

    public static int google_app_id=0x7f1203e5;

    public static int google_crash_reporting_api_key=0x7f1203e6;

    public static int google_storage_bucket=0x7f1203e8;

    public static int invitation_message=0x7f1204be;

    public static int main_app_store_google_url_https=0x7f12054a;

    public static int main_app_store_google_url_market=0x7f12054b;

    public static int main_app_store_samsung_url_samsungapps=0x7f12054c;

    public static int main_navdrawer_homepage_url=0x7f12057d;

    public static int meal_defaultconfig_snacks=0x7f1205ac;

    public static int prefs_about_faq_url=0x7f120677;

    public static int project_id=0x7f12079f;

    public static int server_client_id=0x7f120803;

    public static int widget_name_free=0x7f12085e;

    public static int widget_name_pro_energy=0x7f12085f;

    public static int widget_name_pro_macro=0x7f120860;
  }

  public static final class xml {
    public static int appstore=0x7f150002;

    public static int authenticator=0x7f150003;

    public static int changelog=0x7f150006;

    public static int file_paths=0x7f150009;

    public static int full_backup_content=0x7f15000a;

    public static int full_backup_content_12=0x7f15000b;
  }
}
