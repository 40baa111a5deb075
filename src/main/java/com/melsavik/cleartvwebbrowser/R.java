package com.melsavik.cleartvwebbrowser;

public final class R {
    private R() {}

    public static final class color {
        public static final int background_color = 0x7f05001d;
        public static final int background_gradient_end = 0x7f050020;
        public static final int background_gradient_start = 0x7f050021;
        public static final int browser_background_color = 0x7f05002a;
        public static final int default_background = 0x7f050032;
        public static final int fastlane_background = 0x7f05005f;
        public static final int search_opaque = 0x7f0500fc;
        public static final int selected_background = 0x7f050101;
        public static final int toolbar_background_focused = 0x7f05010a;
        public static final int toolbar_background_transparent = 0x7f05010b;
        private color() {}
    }

    public static final class drawable {
        public static final int app_icon_clear2 = 0x7f070055;
        public static final int arrow_left = 0x7f070056;
        public static final int arrow_right = 0x7f070057;
        public static final int bookmark_off = 0x7f07005a;
        public static final int bookmark_on = 0x7f07005b;
        public static final int button = 0x7f070064;
        public static final int close = 0x7f070065;
        public static final int cog = 0x7f070066;
        public static final int cursor_red = 0x7f070067;
        public static final int default_background = 0x7f070068;
        public static final int empty = 0x7f07006e;
        public static final int ic_launcher_background = 0x7f070071;
        public static final int icon = 0x7f070076;
        public static final int mode_pointer = 0x7f0700b3;
        public static final int mode_scroll = 0x7f0700b4;
        public static final int movie = 0x7f0700b5;
        public static final int plus = 0x7f0700cd;
        public static final int refresh = 0x7f0700ce;
        public static final int toolbar_button = 0x7f0700d1;
        public static final int toolbar_button_disabled = 0x7f0700d2;
        public static final int toolbar_button_enabled = 0x7f0700d3;
        public static final int toolbar_button_focused = 0x7f0700d4;
        public static final int toolbar_button_pressed = 0x7f0700d5;
        public static final int zoom_in = 0x7f0700d8;
        public static final int zoom_out = 0x7f0700d9;
        private drawable() {}
    }

    public static final class id {
        public static final int activity_controls = 0x7f090051;
        public static final int activity_search_engine = 0x7f090052;
        public static final int btn_back = 0x7f090080;
        public static final int btn_bookmark = 0x7f090081;
        public static final int btn_close = 0x7f090082;
        public static final int btn_forward = 0x7f090083;
        public static final int btn_minus = 0x7f090084;
        public static final int btn_mouse = 0x7f090085;
        public static final int btn_plus = 0x7f090086;
        public static final int btn_refresh = 0x7f090087;
        public static final int btn_scroll = 0x7f090088;
        public static final int edt_url = 0x7f0900f0;
        public static final int img_cursor = 0x7f09013c;
        public static final int img_qr = 0x7f09013d;
        public static final int main_browse_fragment = 0x7f09017e;
        public static final int pb_progress = 0x7f0901e9;
        public static final int view_toolbar = 0x7f090289;
        public static final int www_browser = 0x7f090296;
        private id() {}
    }

    public static final class layout {
        public static final int activity_controls = 0x7f0c001c;
        public static final int activity_main = 0x7f0c001d;
        public static final int activity_search_engine = 0x7f0c001e;
        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0e0000;
        public static final int ic_launcher_foreground = 0x7f0e0001;
        public static final int ic_launcher_round = 0x7f0e0002;
        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 0x7f11001c;
        public static final int bookmarks = 0x7f11001e;
        public static final int browse_title = 0x7f110021;
        public static final int buy_1 = 0x7f110022;
        public static final int buy_2 = 0x7f110023;
        public static final int c_back = 0x7f110024;
        public static final int c_bookmark = 0x7f110025;
        public static final int c_close = 0x7f110026;
        public static final int c_forward = 0x7f110027;
        public static final int c_mode_mouse = 0x7f110028;
        public static final int c_mode_scroll = 0x7f110029;
        public static final int c_mouse_ptr = 0x7f11002a;
        public static final int c_refresh = 0x7f11002b;
        public static final int c_url = 0x7f11002c;
        public static final int c_zoom_in = 0x7f11002d;
        public static final int c_zoom_out = 0x7f11002e;
        public static final int clear_no = 0x7f110033;
        public static final int clear_yes = 0x7f110035;
        public static final int dismiss_error = 0x7f110036;
        public static final int error_fragment = 0x7f110037;
        public static final int error_fragment_message = 0x7f110038;
        public static final int grid_view = 0x7f11003d;
        public static final int history = 0x7f11003f;
        public static final int movie = 0x7f11007c;
        public static final int newtab = 0x7f1100a0;
        public static final int newtabdescription = 0x7f1100a1;
        public static final int personal_settings = 0x7f1100a8;
        public static final int pref_clear_history = 0x7f1100a9;
        public static final int pref_clear_history_description = 0x7f1100aa;
        public static final int pref_help = 0x7f1100ab;
        public static final int pref_search = 0x7f1100ac;
        public static final int pref_search_description = 0x7f1100ad;
        public static final int preferences = 0x7f1100ae;
        public static final int related_movies = 0x7f1100af;
        public static final int rent_1 = 0x7f1100b0;
        public static final int rent_2 = 0x7f1100b1;
        public static final int search_bing = 0x7f1100b2;
        public static final int search_ddg = 0x7f1100b3;
        public static final int search_default = 0x7f1100b4;
        public static final int search_google = 0x7f1100b5;
        public static final int tabs = 0x7f1100b8;
        public static final int watch_trailer_1 = 0x7f1100b9;
        public static final int watch_trailer_2 = 0x7f1100ba;
        private string() {}
    }

    public static final class style {
        public static final int Theme_ClearTVWebBrowser = 0x7f1201b8;
        private style() {}
    }
}
