package dev.drabevan.app;

public final class R {
    public static final class color {
        public static final int site_bg = 0x7f010001;
        public static final int ic_bg = 0x7f010000;
    }

    public static final class id {
        public static final int img = 0x7f030000;
    }

    public static final class layout {
        public static final int widget_cycle = 0x7f040000;
    }

    public static final class xml {
        public static final int widget_cycle = 0x7f080001;
        public static final int shortcuts = 0x7f080000;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int widget_name = 0x7f060005;
        public static final int widget_desc = 0x7f060004;
        public static final int sc_cycle = 0x7f060003;
        public static final int sc_builds = 0x7f060002;
        public static final int sc_alerts = 0x7f060001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }

    public static final class drawable {
        public static final int ic_fg = 0x7f020000;
        public static final int widget_preview = 0x7f020001;
    }

    public static final class style {
        public static final int AppTheme = 0x7f070000;
    }
}
