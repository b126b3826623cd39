package com.zenbedor.perler;

public final class R {
    private R() {}

    public static final class drawable {
        public static int grid_adjustment_example = 2131165292;
        public static int ic_launcher_background = 2131165299;
        public static int ic_launcher_foreground = 2131165300;
        public static int ic_launcher_monochrome = 2131165301;
        public static int randimg = 2131165314;
        public static int trybtn = 2131165318;

        private drawable() {}
    }

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034199;
        public static int purple_500 = 2131034200;
        public static int purple_700 = 2131034201;
        public static int teal_200 = 2131034214;
        public static int teal_700 = 2131034215;
        public static int white = 2131034220;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int umeng_app_key = 2131558529;
        public static int umeng_channel = 2131558530;

        private string() {}
    }

    public static final class style {
        public static int Theme_perler = 2131624205;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;

        private xml() {}
    }
}
