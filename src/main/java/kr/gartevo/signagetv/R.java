package kr.gartevo.signagetv;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 0x7f090002;

        public static int accessibility_service_desc = 0x7f090000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f04000a;
        public static int app_logo = 0x7f040000;
        public static int app_symbol = 0x7f040001;
        public static int banner = 0x7f040002;
        public static int ic_launcher_fg = 0x7f040009;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020006;
        
        public static int black = 0x7f020002;
        public static int white = 0x7f020009;
        
        public static int brand_blue = 0x7f020003;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service_config = 0x7f0c0000;
    }
}
