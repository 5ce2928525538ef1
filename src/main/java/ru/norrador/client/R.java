package ru.norrador.client;

/** AAPT-generated resource ids (debug). */
public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040009;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }
    public static final class raw {
        private raw() {}
        public static int alert_short = 0x7f090000;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0003;
    }
    public static final class style {
        private style() {}
        public static int Theme_Client = 0x7f0b0008;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int file_paths = 0x7f0d0002;
        public static int network_security_config = 0x7f0d0003;
    }
}
