package com.lorretra.installer;

public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static final int systemApps = 2130771968;
    }

    public static final class color {
        private color() {
        }

        public static final int colorAccent = 2130837504;
        public static final int colorPrimary = 2130837505;
        public static final int colorPrimaryDark = 2130837506;
        public static final int theme_accent = 2130837507;
        public static final int theme_primary = 2130837508;
        public static final int theme_primary_dark = 2130837509;
        public static final int xy_click_false = 2130837510;
        public static final int xy_gray = 2130837511;
        public static final int xy_gray_a = 2130837512;
        public static final int xy_gray_progress = 2130837513;
        public static final int xy_gray_progressb = 2130837514;
        public static final int xy_white = 2130837515;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int xy_item_height = 2130903040;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int gms_background = 2130968576;
        public static final int gms_btn_bg = 2130968577;
        public static final int xy_download_bg = 2130968578;
        public static final int xy_download_progressbar = 2130968579;
        public static final int xy_tab_bg = 2130968580;
    }

    public static final class id {
        private id() {
        }

        public static final int btn_install = 2131034112;
        public static final int progress_install = 2131034113;
        public static final int txt_progress = 2131034114;
        public static final int txt_speed = 2131034115;
        public static final int view_anchor = 2131034116;
        public static final int xyAppItem = 2131034117;
        public static final int xy_app_name = 2131034118;
        public static final int xy_app_select = 2131034119;
        public static final int xyu_btn_ll = 2131034120;
        public static final int xyu_cancel_btn = 2131034121;
        public static final int xyu_dl_progress = 2131034122;
        public static final int xyu_dl_speed = 2131034123;
        public static final int xyu_download_cancel = 2131034124;
        public static final int xyu_pb_progress = 2131034125;
        public static final int xyu_progress_ll = 2131034126;
        public static final int xyu_update_btn = 2131034127;
        public static final int xyu_update_status = 2131034128;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_main = 2131099648;
        public static final int bbc = 2131099649;
        public static final int xy_app_item = 2131099650;
        public static final int xy_download_dialog = 2131099651;
        public static final int xy_plugin_dialog = 2131099652;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int xyu_gms_icon = 2131165184;
        public static final int xyu_user_cancel = 2131165185;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131230720;
        public static final int xy_cancel = 2131230721;
        public static final int xy_download_and_install = 2131230722;
        public static final int xy_download_fail = 2131230724;
        public static final int xy_download_install_gms = 2131230725;
        public static final int xy_download_plugin = 2131230726;
        public static final int xy_downloading = 2131230727;
        public static final int xy_ensure = 2131230728;
        public static final int xy_force_restart = 2131230729;
        public static final int xy_gms_error = 2131230730;
        public static final int xy_install = 2131230731;
        public static final int xy_installed = 2131230732;
        public static final int xy_installed_and_restart = 2131230733;
        public static final int xy_installed_and_restart2 = 2131230734;
        public static final int xy_installing_and_wait = 2131230735;
        public static final int xy_later = 2131230736;
        public static final int xy_link_fail = 2131230737;
        public static final int xy_linking = 2131230738;
        public static final int xy_restart = 2131230739;
        public static final int xy_root_fail = 2131230740;
        public static final int xy_selected_and_uninstall = 2131230741;
        public static final int xy_uninstall = 2131230743;
        public static final int xy_uninstalled = 2131230744;
        public static final int xy_uninstalled_and_restart = 2131230745;
        public static final int xy_uninstalling_and_waiting = 2131230746;
        public static final int xy_user_know = 2131230747;
    }

    public static final class style {
        private style() {
        }

        public static final int AppTheme = 2131296256;
        public static final int Theme_ActionBar = 2131296257;
        public static final int Theme_ActionBar44 = 2131296258;
        public static final int XYDownloadStyle = 2131296259;
        public static final int XYGms44Style = 2131296260;
        public static final int XYGmsStyle = 2131296261;
    }

    public static final class xml {
        private xml() {
        }

        public static final int network_security_config = 2131361792;
    }
}
