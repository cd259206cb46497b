/*
 * Checks that mode "imprimir" sends the PDF bytes and name to the print manager. The stub records
 * the last job, and a stub page reader takes page sizes from each /MediaBox. The test asserts that
 * the paper orientation follows the first page alone.
 */
package com.gardarix.app;

import static com.gardarix.app.ArranqueTest.CASA;
import static com.gardarix.app.ArranqueTest.iniciar;
import static com.gardarix.app.ArranqueTest.nativo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.print.PrintAttributes.MediaSize;
import android.util.Base64;

import com.gardarix.app.stubs.ShadowPrintManager;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImpresionTest {

    /**
     * Builds a two-page PDF; only the first page's box varies. Page 4 has no box, so the stub
     * gives it the first /MediaBox in the file, which is the Pages object's 612 by 792. With "0 0
     * 792 612" the pages are 792x612 then 612x792, yet landscape is expected.
     */
    static byte[] pdf(String cajaPrimera) {
        return ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [" + cajaPrimera + "] >> endobj\n"
                + "4 0 obj << /Type /Page /Parent 2 0 R >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n")
                .getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void imprimeEnCartaSegunLaPrimeraPagina() {
        MainActivity.Nativo n = nativo(iniciar(), CASA);
        byte[] ancho = pdf("0 0 792 612");
        n.pdf(Base64.encodeToString(ancho, Base64.DEFAULT), "informe.pdf", "imprimir");
        assertEquals("informe.pdf", ShadowPrintManager.ultimoNombre);
        assertArrayEquals(ancho, ShadowPrintManager.ultimoDocumento);
        assertEquals(MediaSize.NA_LETTER.asLandscape(), ShadowPrintManager.ultimosAtributos.getMediaSize());

        n.pdf(Base64.encodeToString(pdf("0 0 612 792"), Base64.DEFAULT), "alto.pdf", "imprimir");
        // The stub clears its fields on each print, so this checks the second job alone: a
        // portrait first page gives plain NA_LETTER.
        assertEquals(MediaSize.NA_LETTER, ShadowPrintManager.ultimosAtributos.getMediaSize());
    }
}
