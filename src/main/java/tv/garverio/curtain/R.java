package tv.garverio.curtain;

/**
 * Resource references for the curtain screen.
 */
public final class R {

    private R() {}

    public static final class font {
        private font() {}
        public static int curtain_outfit_light = 2130771968;
        public static int curtain_outfit_regular = 2130771969;
    }

    public static final class string {
        private string() {}
        public static int all_clean = 2130837504;
        public static int app_name = 2130837505;
        public static int caption = 2130837506;
        public static int chip = 2130837507;
        public static int group_adverts = 2130837508;
        public static int group_brand = 2130837509;
        public static int group_brand_unknown = 2130837510;
        public static int group_nobody = 2130837511;
        public static int group_other = 2130837512;
        public static int group_shop = 2130837513;
        public static int group_tracking = 2130837514;
        public static int hint = 2130837515;
        public static int stage_finale = 2130837516;
        public static int stage_group_done = 2130837517;
        public static int stage_group_done_group = 2130837518;
        public static int stage_install = 2130837519;
        public static int stage_installed = 2130837520;
        public static int stage_off = 2130837521;
        public static int stage_off_group = 2130837522;
        public static int stage_restore_saved = 2130837523;
        public static int stage_scan = 2130837524;
    }

    public static final class style {
        private style() {}
        public static int Curtain = 2130903040;
    }
}
