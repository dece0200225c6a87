package com.garmera.localtube;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f040000;
    }

    public static final class id {
        private id() {
        }

        public static int audioSpinner = 0x7f030000;
        public static int downloadButton = 0x7f030001;
        public static int inspectButton = 0x7f030002;
        public static int pasteButton = 0x7f030003;
        public static int progressBar = 0x7f030004;
        public static int sourceInput = 0x7f030005;
        public static int statusText = 0x7f030006;
        public static int trackPanel = 0x7f030007;
        public static int videoSpinner = 0x7f030008;
    }

    public static final class color {
        private color() {
        }

        public static int localtube_accent = 0x7f010001;
        public static int localtube_accent_pressed = 0x7f010002;
        public static int surface = 0x7f010003;
        public static int text_primary = 0x7f010004;
        public static int text_secondary = 0x7f010005;
        public static int white = 0x7f010006;
        public static int line = 0x7f010000;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f070000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int button_primary = 0x7f020000;
        public static int button_secondary = 0x7f020001;
        public static int ic_launcher_background = 0x7f020002;
        public static int ic_launcher_foreground = 0x7f020003;
        public static int ic_paste = 0x7f020004;
        public static int input_background = 0x7f020005;
        public static int localtube_icon = 0x7f020006;
        public static int track_background = 0x7f020007;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f050000;
        public static int ic_launcher_round = 0x7f050001;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_LocalTube = 0x7f060000;
    }
}
