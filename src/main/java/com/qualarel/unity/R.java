package com.qualarel.unity;

public final class R {
    private R() {}
    
    public static final class id {
        private id() {}

        
        public static int native_share_app_icon = 2130837505;
        public static int native_share_app_name = 2130837506;
        public static int native_share_grid_view_holder = 2130837507;
    }
    
    public static final class layout {
        private layout() {}

        
        public static int native_share_custom_dialog_holder = 2130903041;
        public static int native_share_grid_element = 2130903042;
        public static int native_share_grid_view = 2130903043;
    }
    
    public static final class style {
        private style() {}

        
        public static int Theme_NativeShareTransparent = 2131099649;
    }
}
