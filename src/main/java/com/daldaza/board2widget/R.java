package com.daldaza.board2widget;

public final class R {

    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f030004;
        public static int widget_accent = 0x7f030009;
        public static int widget_bg = 0x7f03000a;
        public static int widget_divider = 0x7f03000b;
        public static int widget_meta = 0x7f03000c;
        public static int widget_overdue_bg = 0x7f03000d;
        public static int widget_title = 0x7f03000e;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f050006;
        public static int ic_refresh = 0x7f050007;
        public static int ic_settings = 0x7f050008;
        public static int widget_bg = 0x7f050016;

        private drawable() {
        }
    }

    public static final class id {
        public static int item_dot = 0x7f060038;
        public static int item_meta = 0x7f060039;
        public static int item_root = 0x7f06003a;
        public static int item_title = 0x7f06003b;
        public static int widget_empty = 0x7f06005b;
        public static int widget_list = 0x7f06005c;
        public static int widget_refresh = 0x7f06005d;
        public static int widget_settings = 0x7f06005e;
        public static int widget_status = 0x7f06005f;
        public static int widget_title = 0x7f060060;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_task_item = 0x7f080009;
        public static int widget_task_list = 0x7f08000a;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int empty = 0x7f0a000e;
        public static int loading = 0x7f0a0011;
        public static int refresh = 0x7f0a004f;
        public static int settings = 0x7f0a0051;
        public static int widget_description = 0x7f0a005b;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Board2Widget = 0x7f0b000a;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;
        public static int task_widget_info = 0x7f0d0001;

        private xml() {
        }
    }
}
