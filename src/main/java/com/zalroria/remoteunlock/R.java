package com.zalroria.remoteunlock;

public final class R {
  private R() {
  }

  public static final class array {
    private array() {
    }

    public static int lock_app_delay_entries = 0x7f030002;

    public static int lock_app_delay_values = 0x7f030003;
  }

  public static final class color {
    private color() {
    }

    public static int card_background = 0x7f060029;

    public static int ic_launcher_background = 0x7f060064;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int activity_window_background = 0x7f080077;

    public static int card_background = 0x7f080083;

    public static int help_facebook = 0x7f080089;

    public static int help_reddit = 0x7f08008a;

    public static int ic_launcher_foreground = 0x7f0800a5;

    public static int ic_lock_now = 0x7f0800a7;

    public static int ic_mode_bluetooth = 0x7f0800ab;

    public static int ic_mode_internet = 0x7f0800ac;

    public static int icon = 0x7f0800b8;

    public static int lunar_icon = 0x7f0800b9;

    public static int outline_back = 0x7f080101;

    public static int outline_display_settings = 0x7f080102;

    public static int outline_upgrade_icon = 0x7f080103;

    public static int widget_background = 0x7f080108;
  }

  public static final class font {
    private font() {
    }

    public static int orbitron = 0x7f090000;

    public static int roboto_bold = 0x7f090001;

    public static int roboto_regular = 0x7f090002;
  }

  public static final class id {
    private id() {
    }

    public static int customOverflowButtonId = 0x7f0a0089;

    public static int fragment_other_settings = 0x7f0a00c6;

    public static int help_email = 0x7f0a00d0;

    public static int help_facebook_group = 0x7f0a00d1;

    public static int help_follow_page = 0x7f0a00d2;

    public static int help_messenger = 0x7f0a00d3;

    public static int help_reddit = 0x7f0a00d4;

    public static int help_telegram = 0x7f0a00d5;

    public static int help_toolbar = 0x7f0a00d6;

    public static int information_build_date = 0x7f0a00f9;

    public static int information_developer = 0x7f0a00fa;

    public static int information_toolbar = 0x7f0a00fb;

    public static int information_update = 0x7f0a00fc;

    public static int information_version = 0x7f0a00fd;

    public static int information_website = 0x7f0a00fe;

    public static int lock_button = 0x7f0a0110;

    public static int nav_help = 0x7f0a0150;

    public static int nav_information = 0x7f0a0151;

    public static int nav_language = 0x7f0a0152;

    public static int nav_lock_now = 0x7f0a0153;

    public static int nav_mode = 0x7f0a0154;

    public static int nav_settings = 0x7f0a0155;

    public static int nav_update = 0x7f0a0156;

    public static int refresh_layout = 0x7f0a0184;

    public static int settings_toolbar = 0x7f0a01b6;

    public static int toolbar = 0x7f0a020c;

    public static int unlock_button = 0x7f0a021d;

    public static int unlock_message = 0x7f0a021e;

    public static int unlock_status = 0x7f0a021f;

    public static int update_text = 0x7f0a0221;

    public static int version_text = 0x7f0a0223;

    public static int wol_card = 0x7f0a022f;

    public static int wol_device_name = 0x7f0a0230;

    public static int wol_devices = 0x7f0a0231;

    public static int wol_empty = 0x7f0a0232;

    public static int wol_settings = 0x7f0a0233;

    public static int wol_status = 0x7f0a0234;
  }

  public static final class layout {
    private layout() {
    }

    public static int action_lock_now = 0x7f0d001c;

    public static int activity_help = 0x7f0d001d;

    public static int activity_information = 0x7f0d001e;

    public static int activity_main = 0x7f0d001f;

    public static int activity_settings = 0x7f0d0020;

    public static int app_lock_cover = 0x7f0d0021;

    public static int wol_device_item = 0x7f0d00a9;
  }

  public static final class menu {
    private menu() {
    }

    public static int navigation_menu = 0x7f0f0002;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 0x7f100001;

    public static int ic_launcher_foreground = 0x7f100002;

    public static int ic_launcher_round = 0x7f100003;
  }

  public static final class string {
    private string() {
    }

    public static int app_locked = 0x7f12001d;

    public static int app_name = 0x7f12001e;

    public static int app_version = 0x7f12001f;

    public static int authenticate = 0x7f120021;

    public static int authentication_failed = 0x7f120022;

    public static int authentication_grace_cleared = 0x7f120023;

    public static int back = 0x7f120024;

    public static int biometric_setting = 0x7f120026;

    public static int biometric_setting_summary = 0x7f120027;

    public static int biometric_unavailable = 0x7f120028;

    public static int bluetooth_add_button = 0x7f12002a;

    public static int bluetooth_add_instructions = 0x7f12002b;

    public static int bluetooth_add_pc = 0x7f12002c;

    public static int bluetooth_added = 0x7f12002d;

    public static int bluetooth_approved = 0x7f12002e;

    public static int bluetooth_choose_added = 0x7f12002f;

    public static int bluetooth_compare_code = 0x7f120030;

    public static int bluetooth_compare_title = 0x7f120031;

    public static int bluetooth_config_save_failed = 0x7f120032;

    public static int bluetooth_connected = 0x7f120033;

    public static int bluetooth_connecting = 0x7f120034;

    public static int bluetooth_enable = 0x7f120035;

    public static int bluetooth_failed = 0x7f120036;

    public static int bluetooth_name_required = 0x7f120037;

    public static int bluetooth_no_added = 0x7f120038;

    public static int bluetooth_no_candidates = 0x7f120039;

    public static int bluetooth_no_response = 0x7f12003a;

    public static int bluetooth_not_available = 0x7f12003b;

    public static int bluetooth_pair_first = 0x7f12003e;

    public static int bluetooth_permission = 0x7f12003f;

    public static int bluetooth_rejected = 0x7f120040;

    public static int bluetooth_remove = 0x7f120041;

    public static int bluetooth_remove_confirm = 0x7f120042;

    public static int bluetooth_rename = 0x7f120043;

    public static int bluetooth_save_failed = 0x7f120044;

    public static int bluetooth_select_first = 0x7f120045;

    public static int bluetooth_select_pc = 0x7f120046;

    public static int bluetooth_settings = 0x7f120047;

    public static int bluetooth_timeout = 0x7f120048;

    public static int bluetooth_unknown = 0x7f120049;

    public static int bluetooth_unlock_pc = 0x7f12004a;

    public static int build_date = 0x7f120053;

    public static int change_local_pin = 0x7f120058;

    public static int change_local_pin_summary = 0x7f120059;

    public static int change_password = 0x7f12005a;

    public static int confirm_pin = 0x7f120065;

    public static int connection_error = 0x7f120066;

    public static int continue_label = 0x7f120068;

    public static int copied_to_clipboard = 0x7f120069;

    public static int create_password = 0x7f12006e;

    public static int current_password = 0x7f12006f;

    public static int day_label = 0x7f120070;

    public static int developed_by = 0x7f120072;

    public static int email = 0x7f120073;

    public static int email_pin = 0x7f120074;

    public static int email_subject = 0x7f120075;

    public static int facebook_group = 0x7f12007c;

    public static int follow_page = 0x7f12007e;

    public static int gregorian_calendar = 0x7f120081;

    public static int help = 0x7f120083;

    public static int hide_wol_setting = 0x7f120085;

    public static int hide_wol_setting_summary = 0x7f120086;

    public static int home_brand_slogan = 0x7f1200c2;

    public static int home_intro = 0x7f1200c3;

    public static int home_privacy = 0x7f1200c4;

    public static int information = 0x7f1200c7;

    public static int invalid_email = 0x7f1200ca;

    public static int invalid_email_pin = 0x7f1200cb;

    public static int invalid_password = 0x7f1200cc;

    public static int invalid_pin = 0x7f1200cd;

    public static int invalid_pin_four = 0x7f1200ce;

    public static int local_pin = 0x7f1200d3;

    public static int local_pin_saved = 0x7f1200d4;

    public static int lock = 0x7f1200d5;

    public static int lock_app_delay = 0x7f1200d6;

    public static int lock_app_now = 0x7f1200d7;

    public static int lock_app_setting = 0x7f1200d8;

    public static int lock_app_setting_summary = 0x7f1200d9;

    public static int locked = 0x7f1200da;

    public static int lunar_calendar = 0x7f1200dc;

    public static int lunar_date_out_of_range = 0x7f1200dd;

    public static int lunar_day_month = 0x7f1200de;

    public static int lunar_leap_month = 0x7f1200df;

    public static int lunar_year_format = 0x7f1200e0;

    public static int menu_help = 0x7f120106;

    public static int menu_information = 0x7f120107;

    public static int menu_language = 0x7f120108;

    public static int menu_settings = 0x7f120109;

    public static int messenger_copy = 0x7f12010a;

    public static int mode_bluetooth = 0x7f12010b;

    public static int mode_internet = 0x7f12010c;

    public static int month_calendar_next = 0x7f12010d;

    public static int month_calendar_previous = 0x7f12010e;

    public static int month_calendar_title = 0x7f12010f;

    public static int month_label = 0x7f120110;

    public static int moon_phase = 0x7f120111;

    public static int msg_acra_comment_prompt = 0x7f120113;

    public static int new_password = 0x7f120153;

    public static int new_update = 0x7f120154;

    public static int password_optional = 0x7f120159;

    public static int password_saved = 0x7f12015a;

    public static int pin_save_failed = 0x7f120160;

    public static int pin_sent = 0x7f120161;

    public static int profile = 0x7f120164;

    public static int resend = 0x7f120166;

    public static int save = 0x7f120167;

    public static int security_settings = 0x7f12016c;

    public static int set_pin = 0x7f120171;

    public static int settings_about = 0x7f120172;

    public static int settings_version = 0x7f120173;

    public static int settings_widget = 0x7f120174;

    public static int sign_in = 0x7f120177;

    public static int sign_in_failed = 0x7f120178;

    public static int sign_out = 0x7f120179;

    public static int skip = 0x7f12017a;

    public static int skip_warning = 0x7f12017b;

    public static int telegram_copy = 0x7f120180;

    public static int tet_countdown_days = 0x7f120181;

    public static int tet_countdown_title = 0x7f120182;

    public static int touch_fingerprint = 0x7f120184;

    public static int understood = 0x7f120185;

    public static int unknown = 0x7f120186;

    public static int unlock = 0x7f120187;

    public static int update = 0x7f120188;

    public static int update_available = 0x7f12018a;

    public static int use_theme_white = 0x7f12018e;

    public static int use_theme_white_instead_auto_day_night = 0x7f12018f;

    public static int widget_alarm_permission_summary = 0x7f120194;

    public static int widget_gregorian_date = 0x7f120195;

    public static int widget_lunar_day = 0x7f120196;

    public static int widget_nightly_refresh = 0x7f120197;

    public static int widget_refresh_summary = 0x7f120198;

    public static int widget_show_solar_date = 0x7f120199;

    public static int widget_solar_date_summary = 0x7f12019a;

    public static int wol_cancelled = 0x7f12019c;

    public static int wol_choose_pc = 0x7f12019d;

    public static int wol_countdown = 0x7f12019e;

    public static int wol_delay = 0x7f12019f;

    public static int wol_delete = 0x7f1201a0;

    public static int wol_delete_confirm = 0x7f1201a1;

    public static int wol_delete_failed = 0x7f1201a2;

    public static int wol_deleted = 0x7f1201a3;

    public static int wol_deleted_cache_failed = 0x7f1201a4;

    public static int wol_deleting = 0x7f1201a5;

    public static int wol_empty = 0x7f1201a6;

    public static int wol_failed = 0x7f1201a7;

    public static int wol_invalid = 0x7f1201a8;

    public static int wol_ip = 0x7f1201a9;

    public static int wol_link = 0x7f1201aa;

    public static int wol_load_failed = 0x7f1201ab;

    public static int wol_login = 0x7f1201ac;

    public static int wol_not_linked = 0x7f1201ad;

    public static int wol_ports = 0x7f1201ae;

    public static int wol_sending = 0x7f1201af;

    public static int wol_sent = 0x7f1201b0;

    public static int wol_settings = 0x7f1201b1;

    public static int wol_title = 0x7f1201b2;

    public static int wol_unlink = 0x7f1201b3;

    public static int wrong_pin = 0x7f1201b4;

    public static int year_format = 0x7f1201b5;

    public static int year_label = 0x7f1201b6;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_App = 0x7f13022e;

    public static int customOverflowButtonStyle = 0x7f13047b;
  }

  public static final class xml {
    private xml() {
    }

    public static int locales_config = 0x7f150004;

    public static int remote_backup_rules = 0x7f150005;

    public static int remote_data_extraction_rules = 0x7f150006;

    public static int settings_preferences = 0x7f15000a;
  }
}
