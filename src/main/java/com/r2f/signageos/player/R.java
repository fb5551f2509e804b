package com.r2f.signageos.player;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int icon_background = 0x7f030009;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int icon_foreground = 0x7f050051;
        public static int tv_banner = 0x7f05005e;
        public static int zama_logo_mark = 0x7f05005f;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0c0000;
        public static int platform_base_url = 0x7f0c0035;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0d0000;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f0f0000;
    }
}
