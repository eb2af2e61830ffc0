package com.jallevio.kos.uc;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int btn_exit=0x7f060005;
        public static final int btn_init=0x7f060000;
        public static final int btn_login=0x7f060001;
        public static final int btn_logout=0x7f060002;
        public static final int btn_pay=0x7f060003;
        public static final int btn_submit=0x7f060004;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int back=0x7f040009;
        public static final int exit=0x7f040008;
        public static final int init=0x7f040001;
        public static final int landscape=0x7f040005;
        public static final int login=0x7f040002;
        public static final int logout=0x7f040003;
        public static final int pay=0x7f040004;
        public static final int portrait=0x7f040006;
        public static final int submit_data=0x7f040007;
        public static final int title_activity_game=0x7f04000c;
        public static final int title_activity_launch=0x7f04000b;
        public static final int title_activity_second=0x7f04000a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
