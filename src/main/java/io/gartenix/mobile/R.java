package io.gartenix.mobile;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f060039;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f080062;

        public static int ic_launcher_foreground = 0x7f080063;

        public static int splash = 0x7f080072;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_foreground = 0x7f0d0001;

        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;

        public static int custom_url_scheme = 0x7f0e0025;

        public static int package_name = 0x7f0e0032;

        public static int title_activity_main = 0x7f0e0035;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0f0005;

        public static int AppTheme_NoActionBar = 0x7f0f0006;

        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    }

    public static final class xml {
        private xml() {}

        public static int config = 0x7f110000;

        public static int data_extraction_rules = 0x7f110001;

        public static int file_paths = 0x7f110002;
    }
}
