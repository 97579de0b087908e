package com.zenmenix.salat;

public final class R {
    public static final class raw {
        public static final int salat_welcome = 0x7f040000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030001;
    }

    public static final class drawable {
        // Status-bar icon for the reminder notification.
        public static final int ic_stat_salat = 0x7f020000;
    }

    public static final class color {
        public static final int appBg = 0x7f010000;
        public static final int appGold = 0x7f010001;
    }

    public static final class string {
        public static final int app_name = 0x7f050000;

        public static final int channel_name = 0x7f050006;
        public static final int channel_desc = 0x7f050005;
        public static final int notif_running = 0x7f050009;
        public static final int notif_idle = 0x7f050007;
        public static final int notif_paused = 0x7f050008;
        public static final int notif_stop_action = 0x7f05000a;
        public static final int battery_title = 0x7f050004;
        public static final int battery_body = 0x7f050002;
        public static final int battery_allow = 0x7f050001;
        public static final int battery_later = 0x7f050003;
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;
    }
}
