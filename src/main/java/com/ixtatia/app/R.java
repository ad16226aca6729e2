package com.ixtatia.app;

/**
 * Resource identifiers used by the source code.
 */
public final class R {

    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f070000;
    }

    public static final class id {
        private id() {}
        public static int swipeLayout = 0x7f050043;
        public static int webView = 0x7f050056;
        public static int errorView = 0x7f050031;
        public static int errorText = 0x7f05002f;
        public static int errorTried = 0x7f050030;
        public static int btnReload = 0x7f050028;
        public static int btnRetry = 0x7f050029;
        public static int btnSettings = 0x7f05002a;
        public static int progressBar = 0x7f05003e;
        public static int statusDot = 0x7f050041;
        public static int statusText = 0x7f050042;
        public static int btnSettings2 = 0x7f05002b;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080001;
        public static int offline_title = 0x7f08000d;
        public static int offline_msg = 0x7f08000c;
        public static int offline_tried = 0x7f08000e;
        public static int reload_btn = 0x7f08000f;
        public static int retry_btn = 0x7f080010;
        public static int settings_btn = 0x7f080013;
        public static int status_online = 0x7f080018;
        public static int status_searching = 0x7f080019;
        public static int status_offline_toast = 0x7f080017;
        public static int server_connected_toast = 0x7f080012;
        public static int file_picker_failed = 0x7f08000a;
        public static int location_perm_missing = 0x7f08000b;
        public static int settings_title = 0x7f080015;
        public static int settings_msg = 0x7f080014;
        public static int save = 0x7f080011;
        public static int cancel = 0x7f080009;
    }

    public static final class color {
        private color() {}
        public static int dot_online = 0x7f020005;
        public static int dot_offline = 0x7f020004;
        public static int dot_unknown = 0x7f020006;
        public static int splash_background = 0x7f02000b;
        public static int header = 0x7f020007;
        public static int header_dark = 0x7f020008;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f040009;
        public static int dot_online = 0x7f040001;
        public static int dot_offline = 0x7f040000;
        public static int dot_unknown = 0x7f040002;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f090000;
    }

}
