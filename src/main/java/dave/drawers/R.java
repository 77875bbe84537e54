package dave.drawers;

public final class R {
    private R() {}

    public static final class array {
        public static int spinner_drawers_selections = 0x7f020000;
        public static int spinner_left_right = 0x7f020001;
        public static int spinner_offsets = 0x7f020002;
        public static int spinner_sensitivity = 0x7f020003;
        public static int spinner_tab_colors = 0x7f020004;

        private array() {}
    }
    public static final class color {
        public static int colorAccent = 0x7f050026;
        public static int colorPrimary = 0x7f050027;
        public static int colorPrimaryDark = 0x7f050028;

        private color() {}
    }
    public static final class drawable {
        public static int bg_gray = 0x7f070054;
        public static int bg_tab_blue = 0x7f070055;
        public static int bg_tab_blue_left = 0x7f070056;
        public static int bg_tab_green = 0x7f070057;
        public static int bg_tab_green_left = 0x7f070058;
        public static int bg_tab_red = 0x7f070059;
        public static int bg_tab_red_left = 0x7f07005a;
        public static int bg_tab_yellow = 0x7f07005b;
        public static int bg_tab_yellow_left = 0x7f07005c;
        public static int bg_tray_blue = 0x7f07005d;
        public static int bg_tray_green = 0x7f07005e;
        public static int bg_tray_red = 0x7f07005f;
        public static int bg_tray_yellow = 0x7f070060;
        public static int ic_check_box_black_24px = 0x7f070061;
        public static int ic_check_box_outline_blank_black_24px = 0x7f070062;
        public static int ic_launcher_background = 0x7f070063;
        public static int list_item_app_bg = 0x7f070064;

        private drawable() {}
    }
    public static final class id {
        public static int app_1_icon = 0x7f08001e;
        public static int app_1_name = 0x7f08001f;
        public static int app_2_icon = 0x7f080020;
        public static int app_2_name = 0x7f080021;
        public static int app_3_icon = 0x7f080022;
        public static int app_3_name = 0x7f080023;
        public static int app_4_icon = 0x7f080024;
        public static int app_4_name = 0x7f080025;
        public static int app_5_icon = 0x7f080026;
        public static int app_5_name = 0x7f080027;
        public static int app_image = 0x7f080028;
        public static int app_layout = 0x7f080029;
        public static int app_name = 0x7f08002a;
        public static int drawer_animating = 0x7f080040;
        public static int drawer_open = 0x7f080041;
        public static int list = 0x7f080058;
        public static int main_activity_root_group = 0x7f08005b;
        public static int setting_drawers = 0x7f08007c;
        public static int spinner_apps = 0x7f080082;
        public static int spinner_drawers = 0x7f080083;
        public static int spinner_left_right = 0x7f080084;
        public static int spinner_offset = 0x7f080085;
        public static int spinner_sensitivity = 0x7f080086;
        public static int spinner_tab_colors = 0x7f080087;
        public static int tab_root_layout = 0x7f080091;
        public static int the_tab = 0x7f080099;

        private id() {}
    }
    public static final class layout {
        public static int activity_app_picker = 0x7f0a001c;
        public static int activity_main = 0x7f0a001d;
        public static int list_item_app = 0x7f0a001e;
        public static int tab = 0x7f0a0032;
        public static int tab_left = 0x7f0a0033;

        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_foreground = 0x7f0b0001;
        public static int ic_launcher_round = 0x7f0b0002;

        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f0c0027;
        public static int notification_channel_description = 0x7f0c0028;
        public static int notification_channel_id = 0x7f0c0029;
        public static int notification_channel_name = 0x7f0c002a;
        public static int notification_content = 0x7f0c002b;
        public static int notification_title = 0x7f0c002c;
        public static int tips = 0x7f0c002f;

        private string() {}
    }
    public static final class style {
        public static int AppTheme = 0x7f0d0005;

        private style() {}
    }
}
