package com.gardarix.app.stubs;

import android.graphics.pdf.LoadParams;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Sustituto del renderizador de PDF del dispositivo (la clase oculta PdfProcessor que usa
 * PdfRenderer), que Robolectric no trae. No dibuja: solo lee el archivo y toma el tamaño de cada
 * página, en puntos, de su /MediaBox; una página sin /MediaBox hereda la primera del archivo.
 */
@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
public class ShadowPdfProcessor {

    private static final Pattern OBJETO = Pattern.compile("obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGINA = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern CAJA = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    /** Ancho y alto de cada página. */
    private final List<int[]> paginas = new ArrayList<>();

    @Implementation
    protected void create(ParcelFileDescriptor pfd, LoadParams params) throws IOException {
        // El descriptor es de PdfRenderer, que lo cierra: el flujo no se cierra aquí.
        String pdf = new String(new FileInputStream(pfd.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        Matcher primera = CAJA.matcher(pdf);
        int[] heredada = primera.find() ? tamano(primera) : new int[] { 0, 0 };
        Matcher objeto = OBJETO.matcher(pdf);
        while (objeto.find()) {
            String dic = objeto.group(1);
            if (!PAGINA.matcher(dic).find()) continue;
            Matcher caja = CAJA.matcher(dic);
            paginas.add(caja.find() ? tamano(caja) : heredada);
        }
    }

    private static int[] tamano(Matcher caja) {
        double x0 = Double.parseDouble(caja.group(1)), y0 = Double.parseDouble(caja.group(2));
        double x1 = Double.parseDouble(caja.group(3)), y1 = Double.parseDouble(caja.group(4));
        return new int[] { (int) Math.round(Math.abs(x1 - x0)), (int) Math.round(Math.abs(y1 - y0)) };
    }

    @Implementation
    protected int getNumPages() { return paginas.size(); }

    @Implementation
    protected int getPageWidth(int pagina) { return paginas.get(pagina)[0]; }

    @Implementation
    protected int getPageHeight(int pagina) { return paginas.get(pagina)[1]; }

    @Implementation
    protected void retainPage(int pagina) {}

    @Implementation
    protected void releasePage(int pagina) {}

    @Implementation
    protected void ensurePdfDestroyed() {}
}
