package fr.belvino.cellarink;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int opening_caption = 0x7f050001;
    }

    public static final class color {
        public static final int bottom_bar = 0x7f010000;
        public static final int paper = 0x7f010001;
        public static final int sage = 0x7f010002;
    }

    public static final class style {
        public static final int BaseAppTheme = 0x7f060001;
        public static final int AppTheme = 0x7f060000;
    }

    public static final class drawable {
        public static final int icon = 0x7f020001;
        public static final int launch_bottle = 0x7f020002;
        public static final int launch_cork = 0x7f020003;
        public static final int launch_magpie = 0x7f020004;
        public static final int launch_wing = 0x7f020005;
        public static final int opening_end = 0x7f020006;
        public static final int opening_paper = 0x7f020007;
        public static final int opening_poster = 0x7f020008;
        public static final int pie = 0x7f020009;
        public static final int pie_mono = 0x7f02000a;
        public static final int sage_paper = 0x7f02000b;
    }

    public static final class mipmap {
        public static final int launcher = 0x7f030000;
    }

    public static final class raw {
        public static final int cellar_opening = 0x7f040000;
    }
}
