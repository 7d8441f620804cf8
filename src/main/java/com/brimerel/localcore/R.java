package com.brimerel.localcore;

public final class R {
    public static final class anim {
        public static final int m3_in = 0x7f010000;
        public static final int m3_out = 0x7f010001;
        public static final int sheet_in = 0x7f010002;
        public static final int sheet_out = 0x7f010003;
    }
    public static final class drawable {
        public static final int ic_add = 0x7f030000;
        public static final int ic_back = 0x7f030001;
        public static final int ic_chat = 0x7f030002;
        public static final int ic_launcher_fg = 0x7f030003;
        public static final int ic_menu = 0x7f030004;
        public static final int ic_mic = 0x7f030005;
        public static final int ic_model = 0x7f030006;
        public static final int ic_send = 0x7f030007;
        public static final int ic_settings = 0x7f030008;
        public static final int logo = 0x7f030009;
        public static final int m3_dialog_bg = 0x7f03000a;
    }
    public static final class color {
        public static final int ds_primary = 0x7f020000;
        public static final int ds_text = 0x7f020001;
        public static final int ds_white = 0x7f020002;
        public static final int ic_launcher_bg = 0x7f020003;
    }
    public static final class interpolator {
        public static final int m3_emph_accel = 0x7f040000;
        public static final int m3_emph_decel = 0x7f040001;
        public static final int m3_standard = 0x7f040002;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }
    public static final class string {
        public static final int agent_service_desc = 0x7f060000;
        public static final int app_name = 0x7f060001;
        public static final int assistant_service_desc = 0x7f060002;
    }
    public static final class style {
        public static final int AppTheme = 0x7f070000;
        public static final int M3Dialog = 0x7f070001;
        public static final int M3DialogAnim = 0x7f070002;
        public static final int M3DialogFull = 0x7f070003;
    }
    public static final class xml {
        public static final int agent_accessibility = 0x7f080000;
    }
}
