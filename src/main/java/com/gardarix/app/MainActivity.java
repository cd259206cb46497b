/*
 * Hosts a single full-screen WebView that serves the bundled web app from the APK assets under a
 * fixed https origin, and gives it a JavaScript bridge for storage, PDF handling, sharing, the
 * clipboard and the screen-on flag. The WebViewClient answers asset requests itself and keeps
 * navigation on that origin. It hands main-frame http, https, mailto and tel links to other apps.
 * It also records in paginaPropia whether the current URL is on that origin, and every
 * @JavascriptInterface method checks that flag first. Window insets are kept in volatile fields
 * and turned into padding on the root layout, which the page can switch to edge-to-edge. Generated
 * files are written to a cache folder for viewing, sharing and printing, and are copied to the
 * public Downloads folder on request.
 */
package com.gardarix.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Morpheus MD — shell Android.
 *
 * - La página ocupa la pantalla; bordeABorde(true) quita los márgenes de las
 *   barras de sistema.
 * - Cualquier intento de salida (enlace externo, window.open, _blank) se abre
 *   en el navegador del sistema; jamás se carga fuera de este contexto.
 * - Puente Nativo: el único medio de guardar datos y de cualquier función nativa.
 * - PDF: Ver / Compartir / Imprimir / Descargas.
 * - Respaldo: guarda el .json en Descargas y abre Compartir (Drive, WhatsApp, correo…).
 */
public class MainActivity extends Activity {

    /**
     * Start page, loaded only when there is no saved state. Its host and /assets/ prefix must
     * match what shouldInterceptRequest serves and what esPropia accepts, so changing one means
     * changing the others.
     */
    private static final String CASA = "https://appassets.androidplatform.net/assets/index.html";
    /**
     * Request code checked in onActivityResult to route the picker result back to callbackArchivo.
     */
    private static final int REQ_ARCHIVO = 10;
    /**
     * Request code for the storage permission prompt raised by aDescargas on versions before
     * Android 10.
     */
    private static final int REQ_PERMISO = 11;

    private WebView web;
    private FrameLayout raiz;
    /**
     * Pending callback from the page's file input. It is answered with null if a new chooser
     * replaces it, and cleared once onActivityResult has delivered a result.
     */
    private ValueCallback<Uri[]> callbackArchivo;
    /**
     * Latest inset sizes in pixels. They are written on the UI thread by the inset listener and
     * read on the bridge thread by bordeABorde, hence volatile. insTec is the keyboard height
     * alone and stays 0 below Android 11.
     */
    private volatile int insArr = 0, insAba = 0, insIzq = 0, insDer = 0, insTec = 0;
    /**
     * When true the page draws under the system bars, and only the keyboard height is kept as
     * bottom padding.
     */
    private volatile boolean bordeABorde = false;
    /**
     * Updated on each page start and history update. The bridge methods refuse to act unless the
     * last URL seen was on the asset origin.
     */
    private volatile boolean paginaPropia = false;
    /**
     * Folder for the bridge's key-value files. It is created in onCreate before any page load, so
     * leer and escribir can rely on it.
     */
    private File datos;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        datos = new File(getFilesDir(), "datos");
        if (!datos.exists()) datos.mkdirs();

        raiz = new FrameLayout(this);
        // This colour shows through the padding around the WebView, that is, behind the system
        // bars and the keyboard.
        raiz.setBackgroundColor(Color.parseColor("#0b5563"));
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#f3f6f7"));
        raiz.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(raiz);

        // Margenes seguros según las barras del sistema, el recorte de pantalla
        // y el teclado.
        raiz.setOnApplyWindowInsetsListener((v, ins) -> {
            int arr, aba, izq, der;
            // From Android 11 the display cutout is merged with the bars, and the bottom is the
            // larger of bar and keyboard. For example, a 48 px navigation bar with an 800 px
            // keyboard gives aba = 800. Older versions read the combined system window insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets s = ins.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets teclado = ins.getInsets(WindowInsets.Type.ime());
                arr = s.top; izq = s.left; der = s.right;
                aba = Math.max(s.bottom, teclado.bottom);
            } else {
                arr = ins.getSystemWindowInsetTop();
                aba = ins.getSystemWindowInsetBottom();
                izq = ins.getSystemWindowInsetLeft();
                der = ins.getSystemWindowInsetRight();
            }
            insArr = arr; insAba = aba; insIzq = izq; insDer = der;
            insTec = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? ins.getInsets(WindowInsets.Type.ime()).bottom : 0;
            // The padding is applied immediately. The insets are returned unconsumed, so child
            // views still receive them.
            aplicarMargenes();
            return ins;
        });

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setTextZoom(100);
        s.setSupportZoom(false);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                String p = u.getPath();
                if ("appassets.androidplatform.net".equals(u.getHost()) && p != null && p.startsWith("/assets/")) {
                    try {
                        String ruta = p.substring("/assets/".length());
                        String mime = ruta.endsWith(".html") ? "text/html"
                                : ruta.endsWith(".js") ? "application/javascript"
                                : ruta.endsWith(".css") ? "text/css"
                                : ruta.endsWith(".png") ? "image/png"
                                : ruta.endsWith(".woff2") ? "font/woff2"
                                : (ruta.endsWith(".jpg") || ruta.endsWith(".jpeg")) ? "image/jpeg"
                                : ruta.endsWith(".svg") ? "image/svg+xml"
                                : ruta.endsWith(".txt") ? "text/plain"
                                : "application/octet-stream";
                        return new WebResourceResponse(mime, "UTF-8", getAssets().open(ruta));
                    } catch (IOException e) {
                        return new WebResourceResponse("text/plain", "UTF-8", 404, "No encontrado", null, null);
                    }
                }
                return null; // el resto de peticiones sigue la carga normal
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                if (esPropia(u)) return false; // navegación interna: la carga la propia app
                // Cualquier salida real se entrega al navegador del sistema. Las
                // peticiones que no son del marco principal se bloquean en silencio.
                String esquema = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
                // A tapped https link in the page is a main-frame request and opens outside, while
                // an intent: or file: URL, or any request from a subframe, is dropped. A URL with
                // no scheme becomes an empty string, so these comparisons need no null check.
                boolean salidaReal = req.isForMainFrame()
                        && (esquema.equals("https") || esquema.equals("http")
                            || esquema.equals("mailto") || esquema.equals("tel"));
                if (salidaReal) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) { }
                }
                return true; // jamás se navega a un dominio externo ni a file://, javascript:, etc.
            }

            @Override
            public void onPageStarted(WebView v, String u, Bitmap icono) {
                // The flag follows the URL the WebView reports as starting to load. A page from
                // another origin therefore loses bridge access.
                paginaPropia = esPropia(Uri.parse(u));
            }

            @Override
            public void doUpdateVisitedHistory(WebView v, String u, boolean nueva) {
                // Also set when a history entry is recorded, so the flag tracks the URL the
                // WebView ends up on.
                paginaPropia = esPropia(Uri.parse(u));
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override // file input de la página
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // Each callback must be answered once, so an earlier unanswered request is
                // resolved with null before the new one is stored.
                if (callbackArchivo != null) callbackArchivo.onReceiveValue(null);
                callbackArchivo = cb;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                String[] aceptados = p.getAcceptTypes();
                // Only the first accepted type is used. An absent, null or empty first entry means
                // any type.
                String tipo = (aceptados != null && aceptados.length > 0
                        && aceptados[0] != null && !aceptados[0].isEmpty()) ? aceptados[0] : "*/*";
                // Si la web pide JSON, se acepta cualquier documento.
                if (tipo.startsWith("application/json")) tipo = "*/*";
                i.setType(tipo);
                try {
                    startActivityForResult(Intent.createChooser(i, "Elegir archivo"), REQ_ARCHIVO);
                    return true;
                } catch (ActivityNotFoundException e) {
                    callbackArchivo = null;
                    return false;
                }
            }
        });

        // The bridge is exposed under the name Nativo to whatever page the WebView loads, which is
        // why each of its methods checks paginaPropia.
        web.addJavascriptInterface(new Nativo(), "Nativo");

        // After the activity is recreated, for example on rotation, the back/forward list and
        // current page are restored instead of reloading the start page.
        if (b != null) web.restoreState(b); else web.loadUrl(CASA);
    }

    @Override
    protected void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        web.saveState(b);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_ARCHIVO && callbackArchivo != null) {
            Uri[] r = null;
            if (res == RESULT_OK && data != null && data.getData() != null)
                r = new Uri[] { data.getData() };
            callbackArchivo.onReceiveValue(r);
            callbackArchivo = null;
        }
    }

    @Override // Atrás: la página decide; si no lo consume, se cierra la actividad.
    public void onBackPressed() {
        // The callback receives the script's value in JSON form, so the activity finishes unless
        // the page returns exactly true. If window.app is missing, the script yields false and the
        // activity closes.
        web.evaluateJavascript("window.app ? app.atras() : false", r -> {
            if (!"true".equals(r)) finish();
        });
    }

    @Override // Avisa a la página de la pausa.
    protected void onPause() {
        // The page is notified before super.onPause. The call is asynchronous, and nothing waits
        // for it to finish.
        web.evaluateJavascript("window.app && app.pausa()", null);
        super.onPause();
    }

    /**
     * Posts to the UI thread because the bridge methods that report results run off it.
     */
    private void aviso(String s) { runOnUiThread(() -> Toast.makeText(this, s, Toast.LENGTH_LONG).show()); }

    // ---------- archivos compartidos ----------

    private static String limpio(String n) { return n.replaceAll("[^A-Za-z0-9_.\\-]", "_"); }

    /**
     * Writes the bytes into a cache subfolder and overwrites any earlier file with the same
     * cleaned name. limpio turns every character outside letters, digits, underscore, dot and
     * hyphen into an underscore, so "Informe final.pdf" becomes "Informe_final.pdf" and "../x"
     * becomes ".._x".
     */
    private File escribirCompartible(byte[] datos, String nombre) throws IOException {
        File dir = new File(getCacheDir(), "compartir");
        if (!dir.exists()) dir.mkdirs();
        File f = new File(dir, limpio(nombre));
        try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(datos); }
        return f;
    }

    private Uri uriDe(File f) {
        // Builds a content URI from the package name plus ".archivos" and the encoded file name.
        // Receiving apps open it through that authority, using the read grant that the callers
        // add.
        return Uri.parse("content://" + getPackageName() + ".archivos/" + Uri.encode(f.getName()));
    }

    private void compartir(File f, String mime) {
        // startActivity is not guarded here. Every caller runs it inside its own try block.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType(mime);
        i.putExtra(Intent.EXTRA_STREAM, uriDe(f));
        // Without this grant the receiving app cannot open the content URI.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(i, "Compartir"));
    }

    /**
     * Falls back to the share sheet when no app can view PDFs.
     */
    private void ver(File f) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uriDe(f), "application/pdf");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivity(i); }
        catch (ActivityNotFoundException e) { aviso("No hay un visor de PDF instalado. Se abrirá Compartir."); compartir(f, "application/pdf"); }
    }

    // ---------- Descargas ----------

    // Copia el archivo a Descargas/GardaRix. En Android 10+ se usa
    // MediaStore (sin permiso); en versiones anteriores se pide el permiso
    // si falta.
    private boolean aDescargas(byte[] datos, String nombre, String mime) throws IOException {
        // Returns true once the bytes are written. It returns false only when the storage
        // permission had to be requested on older versions; nothing is written then, and the
        // caller asks the user to retry.
        nombre = limpio(nombre);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, nombre);
            v.put(MediaStore.Downloads.MIME_TYPE, mime);
            // This places the file in Download/GardaRix. MediaStore renames the file
            // itself when the name is already taken.
            v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/GardaRix");
            // insert returns null when the entry cannot be created, which is turned into an
            // IOException for the caller's toast.
            Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (u == null) throw new IOException("No se pudo crear el archivo");
            try (OutputStream os = getContentResolver().openOutputStream(u)) { os.write(datos); }
            return true;
        }
        // Below Android 10 the public folder is written directly, which needs the permission at
        // runtime.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQ_PERMISO);
            return false;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GardaRix");
        if (!dir.exists()) dir.mkdirs();
        // If the directory could not be created, opening the stream below throws, and the
        // IOException reaches the caller.
        File f = new File(dir, nombre);
        int n = 1;
        // A name collision adds a counter before the extension, or at the end when there is none.
        // For example, informe.pdf becomes informe_1.pdf, then informe_2.pdf.
        while (f.exists()) { f = new File(dir, nombre.replaceFirst("(\\.[^.]+)?$", "_" + (n++) + "$1")); }
        try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(datos); }
        return true;
    }

    // ---------- imprimir con el proveedor de impresión del sistema ----------

    // Orientación del papel según la primera página del PDF.
    private boolean esHorizontal(File f) {
        // Opens the PDF with the platform renderer and compares the first page's width and height.
        // For example, 792 by 612 counts as landscape. An empty, unreadable or missing file counts
        // as portrait.
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer r = new PdfRenderer(pfd)) {
            if (r.getPageCount() == 0) return false;
            try (PdfRenderer.Page p = r.openPage(0)) { return p.getWidth() > p.getHeight(); }
        } catch (Exception e) { return false; }
    }

    /**
     * Hands the finished PDF to the print framework unchanged. onLayout describes a document
     * without laying it out again, and onWrite copies the file's bytes to the descriptor the
     * framework supplies.
     */
    private void imprimir(File pdf, String nombre) {
        PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldA, PrintAttributes newA, CancellationSignal c,
                                 LayoutResultCallback cb, Bundle meta) {
                if (c.isCanceled()) { cb.onLayoutCancelled(); return; }
                PrintDocumentInfo info = new PrintDocumentInfo.Builder(nombre)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
                // true marks the content as changed, so the framework asks for onWrite after each
                // layout pass.
                cb.onLayoutFinished(info, true);
            }
            @Override
            public void onWrite(PageRange[] r, ParcelFileDescriptor dest, CancellationSignal c, WriteResultCallback cb) {
                try (InputStream in = new FileInputStream(pdf); OutputStream out = new FileOutputStream(dest.getFileDescriptor())) {
                    // Copies in 16 KB chunks until read returns -1 and then reports ALL_PAGES, the
                    // whole file. Any exception becomes a write failure carrying its message.
                    byte[] buf = new byte[16384]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    cb.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
                } catch (Exception e) { cb.onWriteFailed(e.getMessage()); }
            }
        };
        // Letter size is preselected, turned to landscape when the first page is wider than it is
        // tall.
        PrintAttributes.MediaSize tam = esHorizontal(pdf)
                ? PrintAttributes.MediaSize.NA_LETTER.asLandscape() : PrintAttributes.MediaSize.NA_LETTER;
        pm.print(nombre, adapter, new PrintAttributes.Builder().setMediaSize(tam).build());
    }

    // ---------- márgenes ----------

    private void aplicarMargenes() {
        // Runs on the UI thread, called from the inset listener directly and from the bridge
        // through runOnUiThread. Edge-to-edge mode keeps only the keyboard height at the bottom,
        // so input fields stay above the keyboard.
        if (bordeABorde) raiz.setPadding(0, 0, 0, insTec);
        else raiz.setPadding(insIzq, insArr, insDer, insAba);
    }

    private static boolean esPropia(Uri u) {
        // Requires the https scheme and the asset host exactly. The path is not compared, so any
        // URL on that host counts.
        return u != null && "https".equals(u.getScheme()) && "appassets.androidplatform.net".equals(u.getHost());
    }

    // ============================================================
    // Puente Nativo — lo único que JavaScript puede invocar aquí
    // ============================================================
    public class Nativo {

        /**
         * Keys map to file names through limpio, so "a b" and "a_b" address the same file.
         */
        private File archivo(String clave) { return new File(datos, limpio(clave)); }

        @JavascriptInterface
        public String leer(String clave) {
            // Returns null for a page from another origin, a missing key or a read error.
            // Otherwise it decodes the bytes as UTF-8.
            if (!paginaPropia) return null;
            File f = archivo(clave);
            if (!f.exists()) return null;
            try (FileInputStream in = new FileInputStream(f)) {
                // The buffer is sized from the length at open time. The loop stops at the buffer
                // end or at end of stream, so a file that shrinks meanwhile returns only the bytes
                // actually read.
                byte[] buf = new byte[(int) f.length()]; int leido = 0, n;
                while (leido < buf.length && (n = in.read(buf, leido, buf.length - leido)) > 0) leido += n;
                return new String(buf, 0, leido, StandardCharsets.UTF_8);
            } catch (IOException e) { return null; }
        }

        @JavascriptInterface
        public void escribir(String clave, String valor) throws IOException {
            if (!paginaPropia) throw new IOException("Página no autorizada");
            // Escritura atómica: se escribe a .tmp, se fuerza a disco y se renombra.
            File f = archivo(clave);
            // The temporary file sits beside the target, so the rename stays inside one folder.
            File tmp = new File(datos, limpio(clave) + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(valor.getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            // If the first rename fails, the old file is deleted and the rename is tried once
            // more. If that also fails, the .tmp file is left behind and an IOException is thrown.
            if (!tmp.renameTo(f)) { f.delete(); if (!tmp.renameTo(f)) throw new IOException("No se pudo guardar"); }
        }

        @JavascriptInterface
        public void borrar(String clave) {
            // A missing file, or a page from another origin, is ignored without error.
            if (paginaPropia) archivo(clave).delete();
        }

        @JavascriptInterface // borde a borde; devuelve los márgenes "arriba,abajo"
        public String bordeABorde(boolean v) {
            if (!paginaPropia) return "0,0";
            bordeABorde = v;
            runOnUiThread(MainActivity.this::aplicarMargenes);
            return insArr + "," + insAba;
        }

        @JavascriptInterface // accion: "ver" | "imprimir" | "compartir" | "descargas"
        public void pdf(String base64, String nombre, String accion) {
            // Decoding and the cache write happen on the bridge thread, while the chosen action
            // runs on the UI thread. Bad base64 or a failed write is reported by toast. An unknown
            // action only leaves the cache file.
            if (!paginaPropia) return;
            try {
                byte[] datos = Base64.decode(base64, Base64.DEFAULT);
                File f = escribirCompartible(datos, nombre);
                runOnUiThread(() -> {
                    try {
                        switch (accion) {
                            case "ver": ver(f); break;
                            case "compartir": compartir(f, "application/pdf"); break;
                            // The print job takes the name as given, while the cache file uses the
                            // cleaned one.
                            case "imprimir": imprimir(f, nombre); break;
                            case "descargas":
                                // Downloads receives its own copy of the same bytes. The cache
                                // file written above stays in place.
                                boolean ok = aDescargas(datos, nombre, "application/pdf");
                                aviso(ok ? "PDF guardado en Descargas/GardaRix" : "Concede el permiso de almacenamiento y vuelve a intentarlo");
                                break;
                        }
                    } catch (Exception e) { aviso("Error: " + e.getMessage()); }
                });
            } catch (Exception e) { aviso("Error al preparar el PDF: " + e.getMessage()); }
        }

        @JavascriptInterface // copia texto al portapapeles del sistema
        public void copiarTexto(String texto) {
            if (!paginaPropia) return;
            runOnUiThread(() -> {
                try {
                    ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip carries a fixed label, and the toast confirms that the copy
                    // succeeded.
                    cb.setPrimaryClip(ClipData.newPlainText("Morpheus MD", texto));
                    aviso("Copiado");
                } catch (Exception e) { aviso("No se pudo copiar: " + e.getMessage()); }
            });
        }

        @JavascriptInterface // comparte texto por WhatsApp, correo, etc.
        public void compartirTexto(String texto) {
            if (!paginaPropia) return;
            runOnUiThread(() -> {
                // Plain text is offered to any app that accepts ACTION_SEND, through the system
                // chooser.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, texto);
                try { startActivity(Intent.createChooser(i, "Compartir")); }
                catch (Exception e) { aviso("No se pudo compartir"); }
            });
        }

        @JavascriptInterface // Mantiene la pantalla encendida o deja de hacerlo.
        public void pantallaEncendida(boolean encendida) {
            if (!paginaPropia) return;
            // Window flags are changed on the UI thread, hence the post.
            runOnUiThread(() -> {
                if (encendida) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }

        @JavascriptInterface // respaldo .json: Descargas + compartir (Drive, WhatsApp…)
        public void exportarTexto(String texto, String nombre) {
            // Saves the text as UTF-8 to Downloads and then opens the share sheet with the cached
            // copy. This happens even when the download step only asked for permission; it is
            // skipped only when that step throws.
            if (!paginaPropia) return;
            try {
                byte[] datos = texto.getBytes(StandardCharsets.UTF_8);
                File f = escribirCompartible(datos, nombre);
                runOnUiThread(() -> {
                    try {
                        boolean ok = aDescargas(datos, nombre, "application/json");
                        aviso(ok ? "Respaldo guardado en Descargas/GardaRix. También puedes enviarlo a Drive o WhatsApp."
                                 : "Concede el permiso y vuelve a intentarlo");
                        compartir(f, "application/json");
                    } catch (Exception e) { aviso("Error: " + e.getMessage()); }
                });
            } catch (Exception e) { aviso("Error: " + e.getMessage()); }
        }
    }
}
