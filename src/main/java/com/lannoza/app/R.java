package com.lannoza.app;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f070000;

        private layout() {}
    }

    public static final class id {
        public static int progress = 0x7f050044;
        public static int navigation = 0x7f05003e;
        public static int root = 0x7f050049;
        public static int main_content = 0x7f05003c;
        public static int web_container = 0x7f05005e;
        public static int fullscreen_container = 0x7f050033;
        public static int error_panel = 0x7f050030;
        public static int error_title = 0x7f050031;
        public static int error_message = 0x7f05002f;
        public static int server_response = 0x7f05004a;
        public static int retry = 0x7f050046;
        public static int error_browser = 0x7f05002e;
        public static int refresh = 0x7f050045;
        public static int more = 0x7f05003d;

        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0002;
        public static int brand = 0x7f0a0004;
        public static int home = 0x7f0a002c;
        public static int search = 0x7f0a0042;
        public static int search_hint = 0x7f0a0043;
        public static int account = 0x7f0a0001;
        public static int more = 0x7f0a0030;
        public static int refresh = 0x7f0a0037;
        public static int watchlist = 0x7f0a004f;
        public static int login = 0x7f0a002f;
        public static int register = 0x7f0a0038;
        public static int return_refresh = 0x7f0a0041;
        public static int test_pages = 0x7f0a004a;
        public static int purchase_title = 0x7f0a0036;
        public static int purchase_message = 0x7f0a0035;
        public static int reset_title = 0x7f0a003d;
        public static int reset_message = 0x7f0a003b;
        public static int reset_confirm = 0x7f0a003a;
        public static int reset_session = 0x7f0a003c;
        public static int software_display_on = 0x7f0a0046;
        public static int software_display_off = 0x7f0a0045;
        public static int software_display_test = 0x7f0a0047;
        public static int check_updates = 0x7f0a0006;
        public static int checking_updates = 0x7f0a0007;
        public static int update_available = 0x7f0a004c;
        public static int up_to_date = 0x7f0a004b;
        public static int updates_unavailable = 0x7f0a004e;
        public static int update_requires_android = 0x7f0a004d;
        public static int download_update = 0x7f0a0024;
        public static int download_page = 0x7f0a0023;
        public static int cancel = 0x7f0a0005;
        public static int file_upload = 0x7f0a0026;
        public static int about = 0x7f0a0000;
        public static int page_diagnostics = 0x7f0a0033;
        public static int diagnostics_unavailable = 0x7f0a0022;
        public static int diagnostics_no_document = 0x7f0a001f;
        public static int diagnostics_pending = 0x7f0a0020;
        public static int diagnostics_changed = 0x7f0a001d;
        public static int diagnostics_timeout = 0x7f0a0021;
        public static int diagnostics_format = 0x7f0a001e;
        public static int open_browser = 0x7f0a0032;
        public static int no_external_app = 0x7f0a0031;
        public static int ssl_error = 0x7f0a0048;
        public static int blocked_link = 0x7f0a0003;
        public static int continue_browser = 0x7f0a001c;
        public static int renderer_error = 0x7f0a0039;
        public static int http_error = 0x7f0a002d;
        public static int http_error_status = 0x7f0a002e;
        public static int server_response = 0x7f0a0044;
        public static int retry = 0x7f0a003e;
        public static int retrying_title = 0x7f0a0040;
        public static int retrying_message = 0x7f0a003f;
        public static int connection_title = 0x7f0a001b;
        public static int connection_message = 0x7f0a001a;
        public static int google_api_key = 0x7f0a0028;
        public static int google_app_id = 0x7f0a0029;
        public static int gcm_defaultSenderId = 0x7f0a0027;
        public static int google_storage_bucket = 0x7f0a002b;
        public static int project_id = 0x7f0a0034;
        public static int google_crash_reporting_api_key = 0x7f0a002a;

        private string() {}
    }

    public static final class drawable {
        public static int ic_home = 0x7f040019;
        public static int ic_search = 0x7f04001c;
        public static int ic_bookmark = 0x7f040018;
        public static int ic_account = 0x7f040017;
        public static int ic_more = 0x7f04001a;
        public static int ic_refresh = 0x7f04001b;
        public static int ic_stat_ghc = 0x7f04001d;
        public static int launch_background = 0x7f04001e;
        public static int brand_logo = 0x7f040001;
        public static int brand_foreground = 0x7f040000;
        public static int launcher_artwork = 0x7f04001f;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class raw {
        public static int app_presentation = 0x7f090000;

        private raw() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;

        private style() {}
    }

    public static final class color {
        public static int accent = 0x7f020000;
        public static int background = 0x7f020003;
        public static int surface = 0x7f020012;
        public static int text = 0x7f020013;
        public static int muted = 0x7f02000f;

        private color() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0d0001;
        public static int data_extraction_rules = 0x7f0d0000;

        private xml() {}
    }
}
