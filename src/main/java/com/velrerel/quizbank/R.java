package com.velrerel.quizbank;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;
        public static int qh_ic_alert = 0x7f040014;
        public static int qh_ic_anchor = 0x7f040015;
        public static int qh_ic_badge = 0x7f040016;
        public static int qh_ic_banknote = 0x7f040017;
        public static int qh_ic_book = 0x7f040018;
        public static int qh_ic_book_open = 0x7f040019;
        public static int qh_ic_bookmark = 0x7f04001a;
        public static int qh_ic_calendar = 0x7f04001b;
        public static int qh_ic_cap = 0x7f04001c;
        public static int qh_ic_card = 0x7f04001d;
        public static int qh_ic_chart = 0x7f04001e;
        public static int qh_ic_check = 0x7f04001f;
        public static int qh_ic_check_circle = 0x7f040020;
        public static int qh_ic_chevron = 0x7f040021;
        public static int qh_ic_circle = 0x7f040022;
        public static int qh_ic_clipboard = 0x7f040023;
        public static int qh_ic_close = 0x7f040024;
        public static int qh_ic_cog = 0x7f040025;
        public static int qh_ic_coins = 0x7f040026;
        public static int qh_ic_compass = 0x7f040027;
        public static int qh_ic_container = 0x7f040028;
        public static int qh_ic_copy = 0x7f040029;
        public static int qh_ic_crown = 0x7f04002a;
        public static int qh_ic_download = 0x7f04002b;
        public static int qh_ic_drafting_compass = 0x7f04002c;
        public static int qh_ic_edit = 0x7f04002d;
        public static int qh_ic_eye = 0x7f04002e;
        public static int qh_ic_file = 0x7f04002f;
        public static int qh_ic_flag = 0x7f040030;
        public static int qh_ic_flame = 0x7f040031;
        public static int qh_ic_folder = 0x7f040032;
        public static int qh_ic_gauge = 0x7f040033;
        public static int qh_ic_gift = 0x7f040034;
        public static int qh_ic_globe = 0x7f040035;
        public static int qh_ic_headphones = 0x7f040036;
        public static int qh_ic_layers = 0x7f040037;
        public static int qh_ic_library = 0x7f040038;
        public static int qh_ic_lifebuoy = 0x7f040039;
        public static int qh_ic_lightbulb = 0x7f04003a;
        public static int qh_ic_link = 0x7f04003b;
        public static int qh_ic_lock = 0x7f04003c;
        public static int qh_ic_logout = 0x7f04003d;
        public static int qh_ic_mail = 0x7f04003e;
        public static int qh_ic_map = 0x7f04003f;
        public static int qh_ic_medal = 0x7f040040;
        public static int qh_ic_message = 0x7f040041;
        public static int qh_ic_messages = 0x7f040042;
        public static int qh_ic_mic = 0x7f040043;
        public static int qh_ic_moon = 0x7f040044;
        public static int qh_ic_navigation = 0x7f040045;
        public static int qh_ic_notebook = 0x7f040046;
        public static int qh_ic_package = 0x7f040047;
        public static int qh_ic_party = 0x7f040048;
        public static int qh_ic_pencil = 0x7f040049;
        public static int qh_ic_phone = 0x7f04004a;
        public static int qh_ic_printer = 0x7f04004b;
        public static int qh_ic_radio = 0x7f04004c;
        public static int qh_ic_radio_tower = 0x7f04004d;
        public static int qh_ic_refresh = 0x7f04004e;
        public static int qh_ic_rocket = 0x7f04004f;
        public static int qh_ic_route = 0x7f040050;
        public static int qh_ic_ruler = 0x7f040051;
        public static int qh_ic_sailboat = 0x7f040052;
        public static int qh_ic_scroll = 0x7f040053;
        public static int qh_ic_search = 0x7f040054;
        public static int qh_ic_settings = 0x7f040055;
        public static int qh_ic_share = 0x7f040056;
        public static int qh_ic_shield = 0x7f040057;
        public static int qh_ic_ship = 0x7f040058;
        public static int qh_ic_ship_wheel = 0x7f040059;
        public static int qh_ic_star = 0x7f04005a;
        public static int qh_ic_sun = 0x7f04005b;
        public static int qh_ic_target = 0x7f04005c;
        public static int qh_ic_ticket = 0x7f04005d;
        public static int qh_ic_timer = 0x7f04005e;
        public static int qh_ic_trash = 0x7f04005f;
        public static int qh_ic_trending = 0x7f040060;
        public static int qh_ic_trophy = 0x7f040061;
        public static int qh_ic_user = 0x7f040062;
        public static int qh_ic_users = 0x7f040063;
        public static int qh_ic_volume = 0x7f040064;
        public static int qh_ic_waves = 0x7f040065;
        public static int qh_ic_wind = 0x7f040066;
        public static int qh_ic_wrench = 0x7f040067;
        public static int qh_ic_x_circle = 0x7f040068;
        public static int qh_ic_zap = 0x7f040069;

        private drawable() {}
    }

    public static final class font {
        public static int mashanzheng_regular = 0x7f050000;
        public static int zhimangxing_regular = 0x7f050001;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_full_name = 0x7f0a0001;
        public static int app_name = 0x7f0a0002;

        private string() {}
    }

    public static final class style {
        public static int Theme_QuizBank = 0x7f0b000a;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;
        public static int file_paths = 0x7f0d0001;
        public static int network_security_config = 0x7f0d0002;

        private xml() {}
    }
}
