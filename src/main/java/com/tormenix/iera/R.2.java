package com.tormenix.iera;

public final class R {
    private R() {}

    /** Launcher icon drawables */
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    /** Raw resources */
    public static final class raw {
        private raw() {}
        public static int about_doodle  = 2131296256;
        public static int receive_pop   = 2131296257;
        public static int send_whoosh   = 2131296258;
    }

    /** Themes */
    public static final class style {
        private style() {}
        public static int Theme_IEra = 2131427338;
    }

    /** Icon foreground */
    public static final class drawable {
        private drawable() {}
        public static int ic_fg = 2130968584;
    }

    /** Icon background color */
    public static final class color {
        private color() {}
        public static int ic_bg = 2130837508;
    }
}
