package local.dnsiptv;

/** Ressources de l'application. */
public final class R {
    private R() {}

    public static final class string {
        public static int sc_search = 0x7f1000bd;
        public static int sc_guide = 0x7f1000ba;
        public static int sc_resume = 0x7f1000bb;
        public static int sc_resume_l = 0x7f1000bc;
        public static int sc_fav = 0x7f1000b9;
        public static int widget_desc = 0x7f1000c0;

        private string() {}
    }

    public static final class drawable {
        public static int ic_pl_rew = 0x7f0801c4;
        public static int ic_pl_play = 0x7f0801c1;
        public static int ic_pl_pause = 0x7f0801c0;
        public static int ic_pl_stop = 0x7f0801c9;
        public static int ic_pl_fwd = 0x7f0801b6;
        public static int ic_pl_prev = 0x7f0801c2;
        public static int ic_pl_next = 0x7f0801be;
        public static int ic_pl_back = 0x7f0801b2;
        public static int ic_pl_close = 0x7f0801b4;
        public static int ic_pl_open = 0x7f0801bf;
        public static int ic_pl_more = 0x7f0801bd;
        public static int ic_pl_guide = 0x7f0801b7;
        public static int ic_pl_list = 0x7f0801ba;
        public static int ic_pl_live = 0x7f0801bb;
        public static int ic_pl_hd = 0x7f0801b8;
        public static int ic_pl_star = 0x7f0801c7;
        public static int ic_pl_star_on = 0x7f0801c8;
        public static int ic_pl_subs = 0x7f0801ca;
        public static int ic_pl_audio = 0x7f0801b1;
        public static int ic_pl_eq = 0x7f0801b5;
        public static int ic_pl_aspect = 0x7f0801b0;
        public static int ic_pl_speed = 0x7f0801c6;
        public static int ic_pl_sleep = 0x7f0801c5;
        public static int ic_pl_cast = 0x7f0801b3;
        public static int ic_pl_rec = 0x7f0801c3;
        public static int ic_pl_info = 0x7f0801b9;
        public static int ic_pl_lock = 0x7f0801bc;
        public static int sc_play = 0x7f080228;
        public static int sc_search = 0x7f080229;
        public static int sc_guide = 0x7f080227;
        public static int sc_star = 0x7f08022a;
        public static int widget_bg = 0x7f08022d;

        private drawable() {}
    }

    public static final class color {
        public static int accent = 0x7f060018;
        public static int bg = 0x7f060021;

        private color() {}
    }

    public static final class id {
        public static int w_t1 = 0x7f0a0176;
        public static int w_resume = 0x7f0a0174;
        public static int w_t2 = 0x7f0a0177;
        public static int w_search = 0x7f0a0175;
        public static int w_guide = 0x7f0a0173;
        public static int w_fav = 0x7f0a0172;

        private id() {}
    }

    public static final class layout {
        public static int widget = 0x7f0d004f;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0004;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_monochrome = 0x7f0e0003;
        public static int ic_launcher_background = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f110005;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f130000;
        public static int network_security_config = 0x7f130001;
        public static int widget_info = 0x7f130003;
        public static int shortcuts = 0x7f130002;

        private xml() {}
    }
}
