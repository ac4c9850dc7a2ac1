package research.belbemex.cloud;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int app_icon = 2130968576;
        public static int app_icon_round = 2130968577;
        public static int ic_launcher_background = 2130968578;
        public static int ic_launcher_foreground = 2130968579;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131034117;

        private string() {}
    }
}
