package com.caldanex.receiptscreen;

public final class R {

    public static final class string {
        public static final int app_name = 0x7f030000;
        public static final int listener_label = 0x7f030001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }

    public static final class drawable {
        public static final int support_qr = 0x7f010000;
    }

}
