package com.gardarix.app;

// Clase de recursos mínima con los identificadores de la app.
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static final int fondo_icono = 0x7f010000;
        public static final int fondo_oscuro = 0x7f010001;
    }

    public static final class drawable {
        private drawable() {}
        public static final int ic_frente = 0x7f020000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class string {
        private string() {}
        public static final int app_name = 0x7f040000;
    }

    public static final class style {
        private style() {}
        public static final int Tema = 0x7f050000;
    }

    public static final class xml {
        private xml() {}
        public static final int data_extraction_rules = 0x7f060000;
    }
}
