package ca.obbelia.android;

public final class R {

    public static final class color {
        public static int accent = 2130903040;
        public static int fond = 2130903049;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_groupe = 2131034119;
        public static int ic_launcher_fond = 2131034120;
        public static int ic_launcher_mono = 2131034121;
        public static int ic_launcher_prive_avant = 2131034122;
        public static int ic_notif = 2131034123;
        public static int ic_visages = 2131034124;
        public static int service_snapchat = 2131034138;

        private drawable() {
        }
    }

    public static final class font {
        public static int pxplus_ibm_vga_8x16 = 2131099648;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_avant = 2131361793;
        public static int ic_launcher_prive = 2131361794;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int ecrit = 2131427328;
        public static int emoji = 2131427329;
        public static int envoye_bois = 2131427330;
        public static int envoye_bulle = 2131427331;
        public static int envoye_verre = 2131427332;
        public static int recu_bois = 2131427333;
        public static int recu_bulle = 2131427334;
        public static int recu_verre = 2131427335;

        private raw() {
        }
    }

    public static final class style {
        public static int Theme_Obbelia = 2131558414;
        public static int Theme_Obbelia_Partage = 2131558415;

        private style() {
        }
    }

    public static final class xml {
        public static int automotive_app_desc = 2131689472;
        public static int fichiers = 2131689473;
        public static int shortcuts = 2131689474;

        private xml() {
        }
    }

    private R() {
    }
}
