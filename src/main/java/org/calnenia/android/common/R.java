package org.calnenia.android.common;

public final class R {

    public static final class color {
        public static int accent = 0x7f060019;
        public static int background_light = 0x7f060022;
        public static int primary = 0x7f06033d;
        public static int primary_dark = 0x7f06033e;
        public static int transparent = 0x7f06035d;
    }

    public static final class dimen {
        public static int elevation_toolbar = 0x7f0700c0;
        public static int fab_margin_bottom = 0x7f0700c3;
        public static int fab_margin_right = 0x7f0700c4;
        public static int loading_view_margin_layout = 0x7f0700e0;
        public static int loading_view_margin_right = 0x7f0700e1;
        public static int loading_view_progress_size = 0x7f0700e2;
        public static int preference_fragment_padding_bottom = 0x7f070377;
        public static int preference_fragment_padding_side = 0x7f070378;
    }

    public static final class drawable {
        public static int dotted = 0x7f0800f4;
        public static int empty = 0x7f0800f7;

        public static int ic_check_white = 0x7f08013e;
        public static int ic_share_white = 0x7f080161;
    }

    public static final class id {
        public static int adImageView = 0x7f090048;
        public static int adView = 0x7f090049;
        public static int card = 0x7f0900f4;
        public static int card_header_textview = 0x7f0900f7;
        public static int card_layout = 0x7f0900f8;
        public static int card_message_textview = 0x7f0900f9;
        public static int fab_clickable_cards = 0x7f09022e;

        public static int fab_howto = 0x7f090235;
        public static int gridview = 0x7f09028a;
        public static int label = 0x7f0902f5;
        public static int loading_view = 0x7f09030e;
        public static int mainLayout = 0x7f090324;
        public static int progressBar = 0x7f090473;
        public static int titleTextView = 0x7f0905a2;
        public static int toolbar = 0x7f0905a5;
        public static int toolbarOkButton = 0x7f0905a6;
        public static int toolbar_item_container = 0x7f0905a7;
        public static int webView = 0x7f090681;
    }

    public static final class integer {
        public static int preference_fragment_scrollbarStyle = 0x7f0a0047;
    }

    public static final class layout {
        public static int clickable_card = 0x7f0c0057;
        public static int clickable_cards_fragment = 0x7f0c0058;

        public static int dialog_fragment_toolbar = 0x7f0c007f;

        public static int howto_card = 0x7f0c00b3;
        public static int howto_fragment = 0x7f0c00b4;
        public static int list_dialog_fragment = 0x7f0c00cb;
        public static int loading_view = 0x7f0c00ce;
        public static int preference_list_fragment = 0x7f0c0136;
        public static int switch_for_preference = 0x7f0c014d;
        public static int toolbar_inc = 0x7f0c0151;
        public static int webview_activity = 0x7f0c015b;
    }

    public static final class raw {
        public static int license_apache2_0 = 0x7f110004;
        public static int license_cc_attr_4_int = 0x7f110005;
        public static int license_material_design_icons_readme = 0x7f110006;
        public static int license_preferencefragment = 0x7f110007;
    }

    public static final class string {

        public static int app_store_google = 0x7f1200aa;
        public static int app_store_samsung = 0x7f1200ab;
        public static int app_store_unknown = 0x7f1200ac;

        public static int back_button_label = 0x7f1200ae;
        public static int billing_crouton_error = 0x7f1200d4;
        public static int billing_crouton_inprogress = 0x7f1200d5;
        public static int billing_crouton_offline = 0x7f1200d6;
        public static int billing_crouton_play_services_outdated = 0x7f1200d7;

        public static int common_cancel = 0x7f120192;

        public static int common_close = 0x7f120193;
        public static int common_no = 0x7f1201a3;
        public static int common_ok = 0x7f1201a4;
        public static int common_yes = 0x7f1201a8;
        public static int consent_not_available = 0x7f1201aa;
        public static int dataaccess_error_category_connection = 0x7f1201b9;
        public static int dataaccess_error_category_internal = 0x7f1201ba;
        public static int dataaccess_error_category_local_db = 0x7f1201bb;
        public static int dataaccess_error_category_remote_db = 0x7f1201bc;
        public static int dataaccess_error_connection_refused = 0x7f1201bd;
        public static int dataaccess_error_general_category = 0x7f1201be;
        public static int dataaccess_error_general_head = 0x7f1201bf;
        public static int dataaccess_error_general_title = 0x7f1201c0;
        public static int dataaccess_error_garmera = 0x7f1201c1;
        public static int dataaccess_error_http_100 = 0x7f1201c2;
        public static int dataaccess_error_http_101 = 0x7f1201c3;
        public static int dataaccess_error_http_102 = 0x7f1201c4;
        public static int dataaccess_error_http_200 = 0x7f1201c5;
        public static int dataaccess_error_http_201 = 0x7f1201c6;
        public static int dataaccess_error_http_202 = 0x7f1201c7;
        public static int dataaccess_error_http_203 = 0x7f1201c8;
        public static int dataaccess_error_http_204 = 0x7f1201c9;
        public static int dataaccess_error_http_205 = 0x7f1201ca;
        public static int dataaccess_error_http_206 = 0x7f1201cb;
        public static int dataaccess_error_http_207 = 0x7f1201cc;
        public static int dataaccess_error_http_208 = 0x7f1201cd;
        public static int dataaccess_error_http_226 = 0x7f1201ce;
        public static int dataaccess_error_http_300 = 0x7f1201cf;
        public static int dataaccess_error_http_301 = 0x7f1201d0;
        public static int dataaccess_error_http_302 = 0x7f1201d1;
        public static int dataaccess_error_http_303 = 0x7f1201d2;
        public static int dataaccess_error_http_304 = 0x7f1201d3;
        public static int dataaccess_error_http_305 = 0x7f1201d4;
        public static int dataaccess_error_http_306 = 0x7f1201d5;
        public static int dataaccess_error_http_307 = 0x7f1201d6;
        public static int dataaccess_error_http_308 = 0x7f1201d7;
        public static int dataaccess_error_http_400 = 0x7f1201d8;
        public static int dataaccess_error_http_401 = 0x7f1201d9;
        public static int dataaccess_error_http_402 = 0x7f1201da;
        public static int dataaccess_error_http_403 = 0x7f1201db;
        public static int dataaccess_error_http_404 = 0x7f1201dc;
        public static int dataaccess_error_http_405 = 0x7f1201dd;
        public static int dataaccess_error_http_406 = 0x7f1201de;
        public static int dataaccess_error_http_407 = 0x7f1201df;
        public static int dataaccess_error_http_408 = 0x7f1201e0;
        public static int dataaccess_error_http_409 = 0x7f1201e1;
        public static int dataaccess_error_http_410 = 0x7f1201e2;
        public static int dataaccess_error_http_411 = 0x7f1201e3;
        public static int dataaccess_error_http_412 = 0x7f1201e4;
        public static int dataaccess_error_http_413 = 0x7f1201e5;
        public static int dataaccess_error_http_414 = 0x7f1201e6;
        public static int dataaccess_error_http_415 = 0x7f1201e7;
        public static int dataaccess_error_http_416 = 0x7f1201e8;
        public static int dataaccess_error_http_417 = 0x7f1201e9;
        public static int dataaccess_error_http_418 = 0x7f1201ea;
        public static int dataaccess_error_http_419 = 0x7f1201eb;
        public static int dataaccess_error_http_420 = 0x7f1201ec;
        public static int dataaccess_error_http_421 = 0x7f1201ed;
        public static int dataaccess_error_http_422 = 0x7f1201ee;
        public static int dataaccess_error_http_423 = 0x7f1201ef;
        public static int dataaccess_error_http_424 = 0x7f1201f0;
        public static int dataaccess_error_http_425 = 0x7f1201f1;
        public static int dataaccess_error_http_426 = 0x7f1201f2;
        public static int dataaccess_error_http_428 = 0x7f1201f3;
        public static int dataaccess_error_http_429 = 0x7f1201f4;
        public static int dataaccess_error_http_431 = 0x7f1201f5;
        public static int dataaccess_error_http_440 = 0x7f1201f6;
        public static int dataaccess_error_http_444 = 0x7f1201f7;
        public static int dataaccess_error_http_449 = 0x7f1201f8;
        public static int dataaccess_error_http_450 = 0x7f1201f9;
        public static int dataaccess_error_http_451 = 0x7f1201fa;
        public static int dataaccess_error_http_494 = 0x7f1201fb;
        public static int dataaccess_error_http_495 = 0x7f1201fc;
        public static int dataaccess_error_http_496 = 0x7f1201fd;
        public static int dataaccess_error_http_497 = 0x7f1201fe;
        public static int dataaccess_error_http_498 = 0x7f1201ff;
        public static int dataaccess_error_http_499 = 0x7f120200;
        public static int dataaccess_error_http_500 = 0x7f120201;
        public static int dataaccess_error_http_501 = 0x7f120202;
        public static int dataaccess_error_http_502 = 0x7f120203;
        public static int dataaccess_error_http_503 = 0x7f120204;
        public static int dataaccess_error_http_504 = 0x7f120205;
        public static int dataaccess_error_http_505 = 0x7f120206;
        public static int dataaccess_error_http_506 = 0x7f120207;
        public static int dataaccess_error_http_507 = 0x7f120208;
        public static int dataaccess_error_http_508 = 0x7f120209;
        public static int dataaccess_error_http_509 = 0x7f12020a;
        public static int dataaccess_error_http_510 = 0x7f12020b;
        public static int dataaccess_error_http_511 = 0x7f12020c;
        public static int dataaccess_error_http_520 = 0x7f12020d;
        public static int dataaccess_error_http_521 = 0x7f12020e;
        public static int dataaccess_error_http_522 = 0x7f12020f;
        public static int dataaccess_error_http_523 = 0x7f120210;
        public static int dataaccess_error_http_524 = 0x7f120211;
        public static int dataaccess_error_http_598 = 0x7f120212;
        public static int dataaccess_error_http_599 = 0x7f120213;
        public static int dataaccess_error_http_900 = 0x7f120214;
        public static int dataaccess_error_http_901 = 0x7f120215;
        public static int dataaccess_error_http_902 = 0x7f120216;
        public static int dataaccess_error_http_903 = 0x7f120217;
        public static int dataaccess_error_http_904 = 0x7f120218;
        public static int dataaccess_error_http_905 = 0x7f120219;

        public static int dataaccess_error_http_906 = 0x7f12021a;
        public static int dataaccess_error_http_907 = 0x7f12021b;
        public static int dataaccess_error_http_950 = 0x7f12021c;
        public static int dataaccess_error_http_unknown = 0x7f12021d;
        public static int dataaccess_error_localdb_execute = 0x7f12021e;
        public static int dataaccess_error_localdb_nobind = 0x7f12021f;
        public static int dataaccess_error_localdb_noconnect = 0x7f120220;
        public static int dataaccess_error_localdb_noopen = 0x7f120221;
        public static int dataaccess_error_localdb_notavailable = 0x7f120222;
        public static int dataaccess_error_localdb_update = 0x7f120223;
        public static int dataaccess_error_missinglogin = 0x7f120224;
        public static int dataaccess_error_notsupportedbyapp = 0x7f120225;
        public static int dataaccess_error_offline = 0x7f120226;
        public static int dataaccess_error_resolve_connection_settings = 0x7f120227;

        public static int dataaccess_error_resolve_credentials = 0x7f120228;
        public static int dataaccess_error_resolve_none = 0x7f120229;
        public static int dataaccess_error_resolve_relogin = 0x7f12022a;
        public static int dataaccess_error_resolve_restart = 0x7f12022b;
        public static int dataaccess_error_resolve_retry = 0x7f12022c;
        public static int dataaccess_error_resolve_support_app = 0x7f12022d;
        public static int dataaccess_error_resolve_support_carrier = 0x7f12022e;
        public static int dataaccess_error_resolve_support_server = 0x7f12022f;
        public static int dataaccess_error_resolve_update = 0x7f120230;
        public static int dataaccess_error_service_noresponse = 0x7f120232;

        public static int dataaccess_error_similaraccount = 0x7f120233;
        public static int dataaccess_error_unknown = 0x7f120234;
        public static int dataaccess_error_unknown_host = 0x7f120235;
        public static int dataaccess_message_loading = 0x7f120236;
        public static int dataaccess_snackbar_localdb_init = 0x7f120238;
        public static int date_today = 0x7f120262;
        public static int date_tomorrow = 0x7f120263;
        public static int date_yesterday = 0x7f120264;

        public static int calnenia_support_email = 0x7f1202a5;
        public static int dummy_ad = 0x7f120312;
        public static int dummy_separator = 0x7f120313;
        public static int error_browser_security = 0x7f120392;
        public static int error_no_file_system_viewer = 0x7f120394;
        public static int error_nobrowser = 0x7f120395;
        public static int error_noemailapp = 0x7f120396;
        public static int formatremovingedittext_text_context_menuitem_failed = 0x7f1203df;
        public static int gps_update_big_line1 = 0x7f1203e9;
        public static int gps_update_regular_text = 0x7f1203ea;
        public static int gps_update_regular_ticker = 0x7f1203eb;
        public static int gps_update_regular_title = 0x7f1203ec;
        public static int howto_button_ok = 0x7f120459;
        public static int install_health_connect_big_line1 = 0x7f1204b8;
        public static int install_health_connect_big_line2 = 0x7f1204b9;
        public static int install_health_connect_big_summary = 0x7f1204ba;
        public static int install_health_connect_regular_text = 0x7f1204bb;
        public static int install_health_connect_regular_ticker = 0x7f1204bc;
        public static int install_health_connect_regular_title = 0x7f1204bd;
        public static int loading = 0x7f1204fb;
        public static int navdrawer_close = 0x7f1205fa;
        public static int navdrawer_open = 0x7f1205fb;
        public static int newversion_big_line1 = 0x7f1205fd;
        public static int newversion_big_line2 = 0x7f1205fe;
        public static int newversion_big_summary = 0x7f1205ff;
        public static int newversion_regular_text = 0x7f120600;
        public static int newversion_regular_ticker = 0x7f120601;
        public static int newversion_regular_title = 0x7f120602;
        public static int next_button_label = 0x7f120603;
        public static int permission_dialog_global_message_bottom = 0x7f12062d;
        public static int permission_dialog_global_message_denied = 0x7f12062e;
        public static int permission_dialog_global_message_top = 0x7f12062f;
        public static int permission_dialog_local_message_denied = 0x7f120630;
        public static int permission_dialog_local_message_top = 0x7f120631;
        public static int pro_platinum_version_crouton = 0x7f12079d;
        public static int pro_version_crouton = 0x7f12079e;
        public static int skip_button_label = 0x7f120809;


    }
}
