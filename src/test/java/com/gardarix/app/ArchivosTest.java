/*
 * Tests how the app hands files to other apps through its own content provider. Each test starts
 * the activity and takes the Nativo bridge as the home page sees it. It then calls pdf or
 * exportarTexto and checks the next started Intent: its action, its type and the read-grant flag.
 * It reads the shared URI back through the ContentResolver to compare bytes. The helpers leer,
 * enDescargas and dentroDelSelector are statically imported by the other test classes.
 */
package com.gardarix.app;

import static com.gardarix.app.ArranqueTest.CASA;
import static com.gardarix.app.ArranqueTest.iniciar;
import static com.gardarix.app.ArranqueTest.nativo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Lo que la app entrega a otras apps por content://com.gardarix.app.archivos/. */
@RunWith(RobolectricTestRunner.class)
public class ArchivosTest {

    /**
     * The payload goes through Base64, the bridge and the provider, and must come back byte for
     * byte identical.
     */
    static final byte[] PDF = "%PDF-1.4 prueba".getBytes(StandardCharsets.US_ASCII);

    /**
     * Works for any content URI, whether it is the app's own provider or a MediaStore item,
     * because it goes through the ContentResolver; try-with-resources closes the stream.
     */
    static byte[] leer(MainActivity a, Uri u) throws Exception {
        try (InputStream in = a.getContentResolver().openInputStream(u)) { return in.readAllBytes(); }
    }

    /** Busca en MediaStore el archivo de Descargas con ese nombre, comprueba su tipo y carpeta y da su contenido. */
    static byte[] enDescargas(MainActivity a, String nombre, String mime) throws Exception {
        // The projection order fixes the column indices used below: 0 is the id, 1 is the MIME
        // type and 2 is the relative path. If several rows share the name, only the first is
        // checked.
        try (Cursor c = a.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Downloads._ID, MediaStore.Downloads.MIME_TYPE, MediaStore.Downloads.RELATIVE_PATH },
                MediaStore.Downloads.DISPLAY_NAME + "=?", new String[] { nombre }, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(mime, c.getString(1));
            // The file must sit in the app's own subfolder of Download, not loose in Download.
            assertEquals("Download/GardaRix", c.getString(2));
            // A MediaStore item is opened by appending its _ID to the collection URI.
            return leer(a, ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)));
        }
    }

    /** El Intent que envuelve un selector de Compartir. */
    static Intent dentroDelSelector(Intent selector) {
        // Every share in this app is expected to go through a chooser, so the real request is the
        // Intent wrapped in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        return selector.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /**
     * Mode "ver" must open a viewer directly with ACTION_VIEW. The provider's getType answers from
     * the ".pdf" suffix, so the resolver also reports application/pdf.
     */
    @Test
    public void verAbreElVisorConElPdf() throws Exception {
        MainActivity a = iniciar();
        nativo(a, CASA).pdf(Base64.encodeToString(PDF, Base64.DEFAULT), "informe.pdf", "ver");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/pdf", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(PDF, leer(a, i.getData()));
        assertEquals("application/pdf", a.getContentResolver().getType(i.getData()));
    }

    @Test
    public void verSinVisorAbreCompartir() throws Exception {
        MainActivity a = iniciar();
        // With checkActivities on, starting an Intent that nothing resolves fails. Only
        // ACTION_CHOOSER gets a resolver below, so the VIEW attempt fails and the fallback to
        // Compartir is exercised.
        shadowOf(a.getApplication()).checkActivities(true);
        ResolveInfo selector = new ResolveInfo();
        selector.activityInfo = new ActivityInfo();
        selector.activityInfo.packageName = "android";
        selector.activityInfo.name = "Selector";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), selector);

        nativo(a, CASA).pdf(Base64.encodeToString(PDF, Base64.DEFAULT), "informe.pdf", "ver");
        // The user is told by toast, with this exact text, before the share sheet opens.
        assertEquals("No hay un visor de PDF instalado. Se abrirá Compartir.", ShadowToast.getTextOfLatestToast());
        Intent envio = dentroDelSelector(shadowOf(a).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertArrayEquals(PDF, leer(a, envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
    }

    /**
     * The name contains a space. The provider reports DISPLAY_NAME from the stored file's name, so
     * "mi informe.pdf" coming back as "mi_informe.pdf" shows the space is replaced before the file
     * is written.
     */
    @Test
    public void compartirPdfEnviaElArchivo() throws Exception {
        MainActivity a = iniciar();
        nativo(a, CASA).pdf(Base64.encodeToString(PDF, Base64.DEFAULT), "mi informe.pdf", "compartir");
        Intent envio = dentroDelSelector(shadowOf(a).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("application/pdf", envio.getType());
        assertTrue((envio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri u = envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertArrayEquals(PDF, leer(a, u));
        try (Cursor c = a.getContentResolver().query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("mi_informe.pdf", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // SIZE is the stored file's length, so it must equal the byte count sent.
            assertEquals(PDF.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void exportarTextoGuardaEnDescargasYComparte() throws Exception {
        MainActivity a = iniciar();
        // The non-ASCII text checks that both the Downloads copy and the shared copy are written
        // as UTF-8.
        String json = "{\"notas\":[\"ñandú\"]}";
        nativo(a, CASA).exportarTexto(json, "respaldo.json");
        assertEquals(json, new String(enDescargas(a, "respaldo.json", "application/json"), StandardCharsets.UTF_8));
        Intent envio = dentroDelSelector(shadowOf(a).getNextStartedActivity());
        assertEquals("application/json", envio.getType());
        assertEquals(json, new String(leer(a, envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)), StandardCharsets.UTF_8));
    }
}
