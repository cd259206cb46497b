package com.gardarix.app;

// Clase de recursos mínima con los identificadores de la app.
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int fondo_icono;
        public static int fondo_oscuro;
        static { fondo_icono = 0x7f010000; fondo_oscuro = 0x7f010001; }
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_frente;
        static { ic_frente = 0x7f020000; }
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher;
        static { ic_launcher = 0x7f030000; }
    }

    public static final class string {
        private string() {}
        public static int app_name;
        static { app_name = 0x7f040000; }
    }

    public static final class style {
        private style() {}
        public static int Tema;
        static { Tema = 0x7f050000; }
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules;
        static { data_extraction_rules = 0x7f060000; }
    }
}
