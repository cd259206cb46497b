package com.gardarix.app.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Sustituto de la cola de impresión del sistema y de su impresora, que Robolectric no trae.
 * print(...) lleva el adaptador como lo haría la cola (onStart, onLayout, onWrite a un archivo,
 * onFinish) y guarda el nombre, los atributos y los bytes del último trabajo.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {

    public static String ultimoNombre;
    public static PrintAttributes ultimosAtributos;
    /** Lo que escribió el adaptador; null si no terminó de escribir. */
    public static byte[] ultimoDocumento;

    @Implementation
    protected PrintJob print(String nombre, PrintDocumentAdapter adaptador, PrintAttributes atributos) {
        reiniciar();
        ultimoNombre = nombre;
        ultimosAtributos = atributos;
        adaptador.onStart();
        adaptador.onLayout(null, atributos, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean cambiado) { escribir(adaptador); }
        }, new Bundle());
        adaptador.onFinish();
        return null;
    }

    private static void escribir(PrintDocumentAdapter adaptador) {
        try {
            File f = File.createTempFile("impresion", ".pdf");
            ParcelFileDescriptor destino = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_WRITE_ONLY);
            adaptador.onWrite(new PageRange[] { PageRange.ALL_PAGES }, destino, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] paginas) {
                            try { ultimoDocumento = Files.readAllBytes(f.toPath()); }
                            catch (IOException e) { throw new UncheckedIOException(e); }
                        }
                    });
            destino.close();
            f.delete();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    @Resetter
    public static void reiniciar() {
        ultimoNombre = null;
        ultimosAtributos = null;
        ultimoDocumento = null;
    }
}
