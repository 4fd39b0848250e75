package com.quaravik.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f08007b;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_QuaraVik = 0x7f0f010f;
        private style() {}
    }
}
