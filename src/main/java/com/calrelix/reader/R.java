package com.calrelix.reader;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int Theme_Calrelix = 2131296266;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_leaf = 2130968582;
    }
}
