package de.zalnevex.launcher;

public final class R {

    private R() {}

    public static final class array {
        public static int nll_folder_colors = 2130771968;

        private array() {}
    }

    public static final class color {
        public static int nll_akzent = 2130837510;

        public static int nll_auf_akzent = 2130837511;

        public static int nll_drawer_bg = 2130837512;

        public static int nll_hellblau = 2130837513;

        public static int nll_karte = 2130837514;

        public static int nll_metadaten = 2130837515;

        public static int nll_nacht = 2130837516;

        public static int nll_text = 2130837517;

        public static int nll_text2 = 2130837518;

        public static int nll_text_gedaempft = 2130837519;

        public static int nll_tiefblau = 2130837520;

        public static int nll_trennlinie = 2130837521;

        private color() {}
    }

    public static final class drawable {
        public static int nll_bg_screen = 2130968695;

        public static int nll_btn_primary = 2130968696;

        public static int nll_card = 2130968697;

        public static int nll_field = 2130968698;

        public static int nll_ic_aus_ordner = 2130968699;

        public static int nll_ic_aus_stapel = 2130968700;

        public static int nll_ic_auswaehlen = 2130968701;

        public static int nll_ic_deaktivieren = 2130968702;

        public static int nll_ic_designs = 2130968703;

        public static int nll_ic_einstellungen = 2130968704;

        public static int nll_ic_entfernen = 2130968705;

        public static int nll_ic_farbe = 2130968706;

        public static int nll_ic_glocke = 2130968707;

        public static int nll_ic_groesse = 2130968708;

        public static int nll_ic_haus = 2130968709;

        public static int nll_ic_haus_voll = 2130968710;

        public static int nll_ic_hintergrund = 2130968711;

        public static int nll_ic_info = 2130968712;

        public static int nll_ic_ordner = 2130968713;

        public static int nll_ic_papierkorb = 2130968714;

        public static int nll_ic_plus = 2130968715;

        public static int nll_ic_schliessen = 2130968716;

        public static int nll_ic_stapel = 2130968717;

        public static int nll_ic_start_hinzu = 2130968718;

        public static int nll_ic_umbenennen = 2130968719;

        public static int nll_ic_verkleinern = 2130968720;

        public static int nll_ic_verlauf = 2130968721;

        public static int nll_ic_widgets = 2130968722;

        public static int nll_lupe = 2130968723;

        public static int nll_row = 2130968724;

        private drawable() {}
    }

    public static final class id {
        public static int nll_kanten = 2131034184;

        private id() {}
    }

    public static final class plurals {
        public static int nll_empty_pages_count = 2131230721;

        public static int nll_empty_pages_removed = 2131230722;

        public static int nll_sel_count = 2131230723;

        private plurals() {}
    }

    public static final class string {
        public static int nll_about_home = 2131362024;

        public static int nll_about_version = 2131362025;

        public static int nll_add_new_apps = 2131362026;

        public static int nll_app_unavailable = 2131362027;

        public static int nll_apps_bg = 2131362028;

        public static int nll_apps_bg_hint = 2131362029;

        public static int nll_apps_blur = 2131362030;

        public static int nll_apps_button = 2131362031;

        public static int nll_apps_button_desc = 2131362032;

        public static int nll_apps_dim = 2131362033;

        public static int nll_apps_vertical = 2131362034;

        public static int nll_apps_vertical_hint = 2131362035;

        public static int nll_az_bar = 2131362036;

        public static int nll_badge_service = 2131362037;

        public static int nll_badges = 2131362038;

        public static int nll_badges_dot = 2131362039;

        public static int nll_badges_number = 2131362040;

        public static int nll_badges_off = 2131362041;

        public static int nll_blur_light = 2131362042;

        public static int nll_blur_medium = 2131362043;

        public static int nll_blur_off = 2131362044;

        public static int nll_blur_strong = 2131362045;

        public static int nll_blur_unavailable = 2131362046;

        public static int nll_blur_window = 2131362047;

        public static int nll_blur_window_hint = 2131362048;

        public static int nll_cancel = 2131362049;

        public static int nll_change_default = 2131362050;

        public static int nll_columns = 2131362051;

        public static int nll_default_banner = 2131362052;

        public static int nll_default_banner_button = 2131362053;

        public static int nll_default_banner_later = 2131362054;

        public static int nll_disable_hint = 2131362055;

        public static int nll_dock_hint = 2131362056;

        public static int nll_double_tap_lock = 2131362057;

        public static int nll_double_tap_lock_hint = 2131362058;

        public static int nll_double_tap_lock_needs = 2131362059;

        public static int nll_drawer_menu = 2131362060;

        public static int nll_drop_remove = 2131362061;

        public static int nll_drop_uninstall = 2131362062;

        public static int nll_edit_add_page = 2131362063;

        public static int nll_edit_delete = 2131362064;

        public static int nll_edit_delete_confirm = 2131362065;

        public static int nll_edit_delete_page = 2131362066;

        public static int nll_edit_designs = 2131362067;

        public static int nll_edit_hint = 2131362068;

        public static int nll_edit_home_page = 2131362069;

        public static int nll_edit_home_set = 2131362070;

        public static int nll_edit_is_home = 2131362071;

        public static int nll_edit_settings = 2131362072;

        public static int nll_edit_wallpaper = 2131362073;

        public static int nll_edit_widgets = 2131362074;

        public static int nll_folder_3x4 = 2131362075;

        public static int nll_folder_4x4 = 2131362076;

        public static int nll_folder_add = 2131362077;

        public static int nll_folder_add_none = 2131362078;

        public static int nll_folder_add_title = 2131362079;

        public static int nll_folder_color = 2131362080;

        public static int nll_folder_default = 2131362081;

        public static int nll_folder_delete_confirm = 2131362082;

        public static int nll_folder_delete_confirm_drawer = 2131362083;

        public static int nll_folder_name_hint = 2131362084;

        public static int nll_folder_no_space = 2131362085;

        public static int nll_grid_apps = 2131362086;

        public static int nll_grid_folder = 2131362087;

        public static int nll_grid_home = 2131362088;

        public static int nll_grid_presets = 2131362089;

        public static int nll_hide_apps = 2131362090;

        public static int nll_hide_apps_count = 2131362091;

        public static int nll_hide_apps_hint = 2131362092;

        public static int nll_home_name = 2131362093;

        public static int nll_home_search = 2131362094;

        public static int nll_home_search_hint = 2131362095;

        public static int nll_icon_scale = 2131362096;

        public static int nll_icons_zalnevex = 2131362097;

        public static int nll_icons_original = 2131362098;

        public static int nll_is_default = 2131362099;

        public static int nll_kopf_hauptmenue = 2131362100;

        public static int nll_kopf_zurueck = 2131362101;

        public static int nll_landscape_edit_hint = 2131362102;

        public static int nll_layout = 2131362103;

        public static int nll_layout_both = 2131362104;

        public static int nll_layout_home_only = 2131362105;

        public static int nll_layout_home_only_hint = 2131362106;

        public static int nll_lock_app_info = 2131362107;

        public static int nll_lock_does = 2131362108;

        public static int nll_lock_does_title = 2131362109;

        public static int nll_lock_done = 2131362110;

        public static int nll_lock_failed = 2131362111;

        public static int nll_lock_intro = 2131362112;

        public static int nll_lock_later = 2131362113;

        public static int nll_lock_layout = 2131362114;

        public static int nll_lock_layout_hint = 2131362115;

        public static int nll_lock_not = 2131362116;

        public static int nll_lock_not_title = 2131362117;

        public static int nll_lock_open = 2131362118;

        public static int nll_lock_service_description = 2131362119;

        public static int nll_lock_service_label = 2131362120;

        public static int nll_lock_service_summary = 2131362121;

        public static int nll_lock_state_off = 2131362122;

        public static int nll_lock_state_on = 2131362123;

        public static int nll_lock_steps = 2131362124;

        public static int nll_lock_steps_title = 2131362125;

        public static int nll_lock_title = 2131362126;

        public static int nll_lock_why = 2131362127;

        public static int nll_lock_why_title = 2131362128;

        public static int nll_locked_toast = 2131362129;

        public static int nll_media_hint = 2131362130;

        public static int nll_media_page = 2131362131;

        public static int nll_media_page_hint = 2131362132;

        public static int nll_media_search = 2131362133;

        public static int nll_media_title = 2131362134;

        public static int nll_media_wallpapers = 2131362135;

        public static int nll_menu_add_home = 2131362136;

        public static int nll_menu_add_widget = 2131362137;

        public static int nll_menu_app_info = 2131362138;

        public static int nll_menu_designs = 2131362139;

        public static int nll_menu_disable = 2131362140;

        public static int nll_menu_enlarge = 2131362141;

        public static int nll_menu_folder_delete = 2131362142;

        public static int nll_menu_out_of_folder = 2131362143;

        public static int nll_menu_out_of_stack = 2131362144;

        public static int nll_menu_remove = 2131362145;

        public static int nll_menu_rename = 2131362146;

        public static int nll_menu_resize = 2131362147;

        public static int nll_menu_select = 2131362148;

        public static int nll_menu_settings = 2131362149;

        public static int nll_menu_shrink = 2131362150;

        public static int nll_menu_stack = 2131362151;

        public static int nll_menu_stack_edit = 2131362152;

        public static int nll_menu_uninstall = 2131362153;

        public static int nll_menu_wallpaper = 2131362154;

        public static int nll_menu_widget_settings = 2131362155;

        public static int nll_menu_widgets = 2131362156;

        public static int nll_no_results = 2131362157;

        public static int nll_no_space = 2131362158;

        public static int nll_notif_access = 2131362159;

        public static int nll_notif_access_hint = 2131362160;

        public static int nll_notif_access_on = 2131362161;

        public static int nll_notif_dismiss_hint = 2131362162;

        public static int nll_notif_dismissed = 2131362163;

        public static int nll_notif_menu = 2131362164;

        public static int nll_notif_open_failed = 2131362165;

        public static int nll_notif_prompt = 2131362166;

        public static int nll_notif_prompt_button = 2131362167;

        public static int nll_notif_prompt_go = 2131362168;

        public static int nll_notif_prompt_title = 2131362169;

        public static int nll_ok = 2131362170;

        public static int nll_open_drawer = 2131362171;

        public static int nll_page_desc = 2131362172;

        public static int nll_pages_clean = 2131362173;

        public static int nll_pages_cleaned = 2131362174;

        public static int nll_panel_split = 2131362175;

        public static int nll_panel_split_hint = 2131362176;

        public static int nll_pin_added = 2131362177;

        public static int nll_remove_empty_pages = 2131362178;

        public static int nll_remove_empty_pages_none = 2131362179;

        public static int nll_rename = 2131362180;

        public static int nll_rename_done = 2131362181;

        public static int nll_rename_hint = 2131362182;

        public static int nll_rename_original = 2131362183;

        public static int nll_rename_reset = 2131362184;

        public static int nll_rename_title = 2131362185;

        public static int nll_reset_confirm = 2131362186;

        public static int nll_reset_layout = 2131362187;

        public static int nll_resize_done = 2131362188;

        public static int nll_resize_landscape = 2131362189;

        public static int nll_rg_geaendert = 2131362190;

        public static int nll_rg_knopf = 2131362191;

        public static int nll_rg_ok = 2131362192;

        public static int nll_rg_rueckgaengig = 2131362193;

        public static int nll_rg_zurueck = 2131362194;

        public static int nll_rotate = 2131362195;

        public static int nll_rotate_hint = 2131362196;

        public static int nll_rows = 2131362197;

        public static int nll_search_clear = 2131362198;

        public static int nll_search_contacts = 2131362199;

        public static int nll_search_contacts_hint = 2131362200;

        public static int nll_search_google = 2131362201;

        public static int nll_search_google_hint = 2131362202;

        public static int nll_search_hint = 2131362203;

        public static int nll_search_history = 2131362204;

        public static int nll_search_history_hint = 2131362205;

        public static int nll_search_no_browser = 2131362206;

        public static int nll_search_pill = 2131362207;

        public static int nll_search_recent_clear = 2131362208;

        public static int nll_search_recent_remove = 2131362209;

        public static int nll_search_section_apps = 2131362210;

        public static int nll_search_section_contacts = 2131362211;

        public static int nll_search_section_recent = 2131362212;

        public static int nll_search_section_settings = 2131362213;

        public static int nll_search_section_shortcuts = 2131362214;

        public static int nll_search_section_suggested = 2131362215;

        public static int nll_search_section_web = 2131362216;

        public static int nll_search_settings_sub = 2131362217;

        public static int nll_section_apps = 2131362218;

        public static int nll_section_aurilo = 2131362219;

        public static int nll_section_grid = 2131362220;

        public static int nll_section_home = 2131362221;

        public static int nll_section_layout = 2131362222;

        public static int nll_section_look = 2131362223;

        public static int nll_sel_added = 2131362224;

        public static int nll_sel_close = 2131362225;

        public static int nll_sel_folder = 2131362226;

        public static int nll_sel_remove_confirm = 2131362227;

        public static int nll_set_default = 2131362228;

        public static int nll_set_default_hint = 2131362229;

        public static int nll_settings_title = 2131362230;

        public static int nll_shortcut_disabled = 2131362231;

        public static int nll_show_labels = 2131362232;

        public static int nll_sort_az = 2131362233;

        public static int nll_sort_az_short = 2131362234;

        public static int nll_sort_custom = 2131362235;

        public static int nll_sort_custom_short = 2131362236;

        public static int nll_sort_hint = 2131362237;

        public static int nll_sort_title = 2131362238;

        public static int nll_stack_edit_add = 2131362239;

        public static int nll_stack_edit_remove = 2131362240;

        public static int nll_stack_edit_title = 2131362241;

        public static int nll_stack_pick = 2131362242;

        public static int nll_stack_remove_all = 2131362243;

        public static int nll_stack_remove_all_confirm = 2131362244;

        public static int nll_swipe_apps_instead = 2131362245;

        public static int nll_swipe_notifications_switch = 2131362246;

        public static int nll_swipe_up_hint = 2131362247;

        public static int nll_web_search = 2131362248;

        public static int nll_web_search_hint = 2131362249;

        public static int nll_widget_failed = 2131362250;

        public static int nll_widget_label = 2131362251;

        public static int nll_widget_labels = 2131362252;

        public static int nll_widget_labels_hint = 2131362253;

        public static int nll_widget_none = 2131362254;

        public static int nll_widget_picker_title = 2131362255;

        public static int nll_widget_size = 2131362256;

        public static int nll_widget_unavailable = 2131362257;

        public static int nll_widgets_recommended = 2131362258;

        public static int nll_work_paused = 2131362259;

        public static int nll_yes = 2131362260;

        public static int nll_zurueck = 2131362261;

        private string() {}
    }

    public static final class style {
        public static int nll_Dialog = 2131427337;

        public static int nll_Theme_Home = 2131427338;

        public static int nll_Theme_Settings = 2131427339;

        public static int nll_Theme_Transparent = 2131427340;

        private style() {}
    }

    public static final class xml {
        public static int nll_sperr_dienst = 2131492869;

        private xml() {}
    }
}
