/*
 * Checks that the activity loads its home page and serves bundled assets from the WebViewClient,
 * with a 404 for a missing asset. It also holds the helpers the other test classes use. They reach
 * the view tree, make the bridge see a given page URL and build bare web requests.
 */
package com.gardarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Arranque de MainActivity, y ayudas que comparten las demás pruebas. */
@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    static final String CASA = "https://appassets.androidplatform.net/assets/index.html";

    /**
     * setup() drives the activity through create, start and resume until it is visible, so the
     * WebView and its clients exist.
     */
    static MainActivity iniciar() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * Assumes the content frame holds one root ViewGroup whose first child is the WebView; these
     * casts fail if that layout changes.
     */
    static ViewGroup raiz(MainActivity a) { return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

    static WebView web(MainActivity a) { return (WebView) raiz(a).getChildAt(0); }

    static WebViewClient cliente(MainActivity a) { return shadowOf(web(a)).getWebViewClient(); }

    /** El puente tal como lo ve una página cargada desde la url dada. */
    static MainActivity.Nativo nativo(MainActivity a, String url) {
        // The bridge answers according to the URL last reported here. The same Nativo object is
        // returned each time, so calling this again changes the origin for references already
        // held.
        cliente(a).onPageStarted(web(a), url, null);
        return (MainActivity.Nativo) shadowOf(web(a)).getJavascriptInterface("Nativo");
    }

    /**
     * Only the URL and the main-frame flag vary; method, gesture, redirect and headers are fixed.
     */
    static WebResourceRequest peticion(String url, boolean marcoPrincipal) {
        Uri u = Uri.parse(url);
        return new WebResourceRequest() {
            public Uri getUrl() { return u; }
            public boolean isForMainFrame() { return marcoPrincipal; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void cargaCasaYSirveLosAssets() throws Exception {
        MainActivity a = iniciar();
        WebView web = web(a);
        assertEquals(CASA, shadowOf(web).getLastLoadedUrl());

        WebResourceResponse r = cliente(a).shouldInterceptRequest(web, peticion(CASA, true));
        assertEquals("text/html", r.getMimeType());
        String html = new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains(a.getString(R.string.app_name)));

        WebResourceResponse falta = cliente(a).shouldInterceptRequest(web,
                peticion("https://appassets.androidplatform.net/assets/no-existe.js", false));
        // A missing asset must get a response with status 404, not a null that would let the
        // WebView go elsewhere.
        assertEquals(404, falta.getStatusCode());
    }
}
