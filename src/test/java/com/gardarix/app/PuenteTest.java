/*
 * Tests what a page can ask through the Nativo bridge: key storage, PDF and text export to
 * Downloads, clipboard and text sharing, keeping the screen on, and window insets. It also covers
 * what a page from another origin does not get. The origin is set by reporting a page URL to the
 * WebViewClient, and the same bridge object follows whatever origin was reported last.
 */
package com.gardarix.app;

import static com.gardarix.app.ArchivosTest.dentroDelSelector;
import static com.gardarix.app.ArchivosTest.enDescargas;
import static com.gardarix.app.ArranqueTest.CASA;
import static com.gardarix.app.ArranqueTest.cliente;
import static com.gardarix.app.ArranqueTest.iniciar;
import static com.gardarix.app.ArranqueTest.nativo;
import static com.gardarix.app.ArranqueTest.raiz;
import static com.gardarix.app.ArranqueTest.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Lo que la página pide por el puente Nativo, y lo que no obtiene una página de otro origen. */
@RunWith(RobolectricTestRunner.class)
public class PuenteTest {

    /**
     * An origin outside the app's assets, used to show the bridge refusing its requests.
     */
    static final String AJENA = "https://otro.example/";

    @Test
    public void guardaLeeYBorraSoloParaLaPaginaPropia() throws Exception {
        MainActivity a = iniciar();
        MainActivity.Nativo n = nativo(a, CASA);
        n.escribir("notas/1", "hola ñandú");
        assertEquals("hola ñandú", n.leer("notas/1"));

        // Un cambio de historial a otro origen quita el acceso.
        cliente(a).doUpdateVisitedHistory(web(a), AJENA, false);
        // From the foreign origin, leer returns null and escribir throws IOException. borrar
        // returns quietly but deletes nothing, as the read after restoring the origin shows.
        assertNull(n.leer("notas/1"));
        assertThrows(IOException.class, () -> n.escribir("notas/1", "otro"));
        n.borrar("notas/1");

        // Reporting the home URL again restores access on the same n object; the value written
        // earlier is still there.
        nativo(a, CASA);
        assertEquals("hola ñandú", n.leer("notas/1"));
        n.borrar("notas/1");
        assertNull(n.leer("notas/1"));
    }

    @Test
    public void guardaElPdfEnDescargasOAvisaDelError() throws Exception {
        MainActivity a = iniciar();
        byte[] pdf = "%PDF-1.4 descarga".getBytes(StandardCharsets.US_ASCII);
        nativo(a, CASA).pdf(Base64.encodeToString(pdf, Base64.DEFAULT), "informe.pdf", "descargas");
        assertArrayEquals(pdf, enDescargas(a, "informe.pdf", "application/pdf"));
        assertEquals("PDF guardado en Descargas/GardaRix", ShadowToast.getTextOfLatestToast());

        // A one-character string is not whole Base64, so decoding fails and the error toast is
        // expected.
        nativo(a, CASA).pdf("A", "malo.pdf", "descargas");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error al preparar el PDF"));
    }

    @Test
    public void enAndroid9NumeraUnNombreRepetidoSinExtension() {
        MainActivity a = iniciar();
        // The pre-Android-10 path writes straight into the public Downloads folder, so it needs
        // this permission.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to Android 9 and restored in finally so later tests in the same
        // process see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            nativo(a, CASA).exportarTexto("{}", "respaldo");
            nativo(a, CASA).exportarTexto("{}", "respaldo");
        } finally { ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk); }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GardaRix");
        // The second export of "respaldo", with no extension, must be written as "respaldo_1"
        // rather than overwrite the first.
        assertTrue(new File(dir, "respaldo_1").isFile());
    }

    @Test
    public void copiaYComparteTexto() {
        MainActivity a = iniciar();
        nativo(a, CASA).copiarTexto("texto copiado");
        ClipboardManager cb = a.getSystemService(ClipboardManager.class);
        assertEquals("texto copiado", cb.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also confirms to the user with a "Copiado" toast.
        assertEquals("Copiado", ShadowToast.getTextOfLatestToast());

        nativo(a, CASA).compartirTexto("texto enviado");
        Intent envio = dentroDelSelector(shadowOf(a).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("text/plain", envio.getType());
        assertEquals("texto enviado", envio.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mantieneLaPantallaEncendida() {
        MainActivity a = iniciar();
        nativo(a, CASA).pantallaEncendida(true);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        nativo(a, CASA).pantallaEncendida(false);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * System bars inset left 10, top 50, right 20 and bottom 48; the keyboard adds only a bottom
     * inset of the given size.
     */
    static WindowInsets barras(int teclado) {
        return new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(10, 50, 20, 48))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, teclado)).build();
    }

    /**
     * All four paddings are compared as one string, so a failure shows them together.
     */
    static void margenes(View v, int izq, int arr, int der, int aba) {
        assertEquals(izq + "," + arr + "," + der + "," + aba,
                v.getPaddingLeft() + "," + v.getPaddingTop() + "," + v.getPaddingRight() + "," + v.getPaddingBottom());
    }

    @Test
    public void ajustaLosMargenesALasBarrasYAlTeclado() {
        MainActivity a = iniciar();
        View r = raiz(a);
        r.dispatchApplyWindowInsets(barras(0));
        margenes(r, 10, 50, 20, 48);
        r.dispatchApplyWindowInsets(barras(800));
        // With an 800 keyboard the bottom padding becomes 800, not 848: the keyboard inset is used
        // in place of the bar's 48, not added to it.
        margenes(r, 10, 50, 20, 800);

        // A foreign origin gets "0,0" and the paddings stay as they were.
        assertEquals("0,0", nativo(a, AJENA).bordeABorde(true));
        margenes(r, 10, 50, 20, 800);

        // The home page gets the top bar inset and the current bottom inset, 50 and 800. The bar
        // paddings drop to 0, and only the keyboard's bottom padding remains, falling to 0 once
        // the keyboard closes.
        assertEquals("50,800", nativo(a, CASA).bordeABorde(true));
        margenes(r, 0, 0, 0, 800);
        r.dispatchApplyWindowInsets(barras(0));
        margenes(r, 0, 0, 0, 0);
    }
}
