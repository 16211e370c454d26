package com.zaldetia.fithud;

public final class R {
    public static final class mipmap {
        public static int ic_launcher        = 0x7f0a0002;
        public static int ic_launcher_fg      = 0x7f0a0003;
        public static int ic_bg               = 0x7f0a0000;
        public static int ic_fg               = 0x7f0a0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name           = 0x7f0b001e;
        public static int lbl_hr_session     = 0x7f0b003a;
        public static int lbl_hr_day         = 0x7f0b0038;
        public static int lbl_kcal_rate      = 0x7f0b003c;
        public static int lbl_calories       = 0x7f0b0032;
        public static int lbl_distance       = 0x7f0b0035;
        public static int lbl_partial        = 0x7f0b0041;
        public static int lbl_partials       = 0x7f0b0042;
        public static int unit_min           = 0x7f0b00bc;
        public static int lbl_speed          = 0x7f0b0047;
        public static int lbl_pace           = 0x7f0b0040;
        public static int lbl_time           = 0x7f0b004b;
        public static int lbl_steps          = 0x7f0b0048;
        public static int lbl_avg            = 0x7f0b0030;
        public static int lbl_max            = 0x7f0b003d;
        public static int lbl_min            = 0x7f0b003e;
        public static int lbl_ascent         = 0x7f0b002f;
        public static int lbl_descent        = 0x7f0b0033;
        public static int paused             = 0x7f0b009d;
        public static int lbl_recovery       = 0x7f0b0044;
        public static int lbl_hrv            = 0x7f0b003b;
        public static int lbl_sleep          = 0x7f0b0046;
        public static int lbl_rest           = 0x7f0b0045;
        public static int lbl_stress         = 0x7f0b004a;
        public static int lbl_readiness      = 0x7f0b0043;
        public static int lbl_dist_today     = 0x7f0b0034;
        public static int lbl_steps_today    = 0x7f0b0049;
        public static int title_today        = 0x7f0b00b6;
        public static int title_today_map    = 0x7f0b00b7;
        public static int title_where        = 0x7f0b00b8;
        public static int lbl_next_km        = 0x7f0b003f;
        public static int lbl_altitude       = 0x7f0b002e;
        public static int lbl_drowsy         = 0x7f0b0036;
        public static int lbl_zone           = 0x7f0b004c;
        public static int lbl_cadence        = 0x7f0b0031;
        public static int lbl_hr_avg         = 0x7f0b0037;
        public static int lbl_hr_max         = 0x7f0b0039;
        public static int val_partial_wait   = 0x7f0b00c0;
        public static int unit_bpm           = 0x7f0b00bb;
        public static int unit_spm           = 0x7f0b00bd;
        public static int val_cadence        = 0x7f0b00be;
        public static int val_in_m           = 0x7f0b00bf;
        public static int compass_n          = 0x7f0b0028;
        public static int searching_gps      = 0x7f0b00a0;
        public static int map_progress       = 0x7f0b008d;
        public static int map_ready          = 0x7f0b008e;
        public static int map_saved          = 0x7f0b008f;
        public static int map_error          = 0x7f0b008c;
        public static int next_km_banner     = 0x7f0b0098;
        public static int swipe_hint         = 0x7f0b00b1;
        public static int sport_route        = 0x7f0b00a4;
        public static int st_starting        = 0x7f0b00ad;
        public static int st_gatt            = 0x7f0b00a8;
        public static int st_adv_fail        = 0x7f0b00a6;
        public static int st_waiting_watch   = 0x7f0b00ae;
        public static int st_iphone_connected= 0x7f0b00a9;
        public static int st_watch_connected = 0x7f0b00af;
        public static int st_signal_lost     = 0x7f0b00ac;
        public static int st_no_bt           = 0x7f0b00aa;
        public static int st_no_periph       = 0x7f0b00ab;
        public static int st_bt_off          = 0x7f0b00a7;
        public static int splash_legal       = 0x7f0b00a2;
        public static int pair_title         = 0x7f0b009c;
        public static int tagline            = 0x7f0b00b4;
        public static int waiting_hr         = 0x7f0b00c1;
        public static int waiting_watch_pos  = 0x7f0b00c2;
        public static int sport_health       = 0x7f0b00a3;
        public static int sport_where        = 0x7f0b00a5;
        public static int legal_footer       = 0x7f0b004d;
        public static int lvl_low_m          = 0x7f0b0051;
        public static int lvl_mid_m          = 0x7f0b0053;
        public static int lvl_high_m         = 0x7f0b004f;
        public static int lvl_low_f          = 0x7f0b0050;
        public static int lvl_mid_f          = 0x7f0b0052;
        public static int lvl_high_f         = 0x7f0b004e;
        public static int act_0  = 0x7f0b0000; public static int act_1  = 0x7f0b0001;
        public static int act_10 = 0x7f0b0002; public static int act_11 = 0x7f0b0003;
        public static int act_12 = 0x7f0b0004; public static int act_13 = 0x7f0b0005;
        public static int act_14 = 0x7f0b0006; public static int act_15 = 0x7f0b0007;
        public static int act_16 = 0x7f0b0008; public static int act_17 = 0x7f0b0009;
        public static int act_18 = 0x7f0b000a; public static int act_19 = 0x7f0b000b;
        public static int act_2  = 0x7f0b000c; public static int act_20 = 0x7f0b000d;
        public static int act_21 = 0x7f0b000e; public static int act_22 = 0x7f0b000f;
        public static int act_23 = 0x7f0b0010; public static int act_24 = 0x7f0b0011;
        public static int act_25 = 0x7f0b0012; public static int act_26 = 0x7f0b0013;
        public static int act_27 = 0x7f0b0014; public static int act_28 = 0x7f0b0015;
        public static int act_3  = 0x7f0b0016; public static int act_4  = 0x7f0b0017;
        public static int act_5  = 0x7f0b0018; public static int act_6  = 0x7f0b0019;
        public static int act_7  = 0x7f0b001a; public static int act_8  = 0x7f0b001b;
        public static int act_9  = 0x7f0b001c;
        private string() {}
    }

    public static final class style {
        public static int Theme_FitHUD = 0x7f0c0008;
        private style() {}
    }

    public static final class xml {
        public static int no_backup = 0x7f0e0000;
        private xml() {}
    }

    private R() {}
}
