package com.fenrebex.app;

public final class R {
    public static final class xml {
        public static final int filepaths = 2131165184;
        public static final int shortcuts = 2131165185;
    }

    public static final class style {
        public static final int AppTheme = 2131099648;
    }

    public static final class string {
        public static final int assetStatements = 2131034112;
    }

    public static final class raw {
        public static final int web_app_manifest = 2130968576;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
        public static final int ic_maskable = 2130903041;
    }

    public static final class drawable {
        public static final int ic_notification_icon = 2130837505;
        public static final int shortcut_legacy_background = 2130837506;
        public static final int splash = 2130837507;
    }

    public static final class color {
        public static final int shortcut_background = 2130771968;
    }
}
