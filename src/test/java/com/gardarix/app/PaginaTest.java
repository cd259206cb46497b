/*
 * Checks how the activity treats its page. Links leaving the app's assets go to another app
 * through ACTION_VIEW, and the page's file picker gets the user's choice or null. Back and pause
 * are passed to the page's script, and a recreated activity shows the page it had. Each test
 * drives the WebView clients or the activity controller directly and reads what was started or
 * evaluated.
 */
package com.gardarix.app;

import static com.gardarix.app.ArchivosTest.dentroDelSelector;
import static com.gardarix.app.ArranqueTest.CASA;
import static com.gardarix.app.ArranqueTest.cliente;
import static com.gardarix.app.ArranqueTest.iniciar;
import static com.gardarix.app.ArranqueTest.peticion;
import static com.gardarix.app.ArranqueTest.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Cómo trata MainActivity a su página: enlaces, archivos, Atrás, pausa y recreación. */
@RunWith(RobolectricTestRunner.class)
public class PaginaTest {

    @Test
    public void losEnlacesDeSalidaVanAlNavegador() {
        MainActivity a = iniciar();
        WebViewClient c = cliente(a);
        WebView w = web(a);
        // Returning false lets the WebView load a link within its own assets itself.
        assertFalse(c.shouldOverrideUrlLoading(w, peticion("https://appassets.androidplatform.net/assets/b.html", true)));

        // A foreign http or https link, mailto and tel are all consumed, and each is launched as
        // ACTION_VIEW with its URL unchanged.
        for (String salida : new String[] { "https://otro.example/x", "http://otro.example/", "mailto:a@b.es", "tel:+34600000000" }) {
            assertTrue(c.shouldOverrideUrlLoading(w, peticion(salida, true)));
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(salida, i.getDataString());
        }

        // A javascript: URL and a foreign load in a subframe are consumed too, but nothing is
        // launched; the null on the next line proves both.
        assertTrue(c.shouldOverrideUrlLoading(w, peticion("javascript:alert(1)", true)));
        assertTrue(c.shouldOverrideUrlLoading(w, peticion("https://otro.example/marco", false)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Only the mode and the single accept type carry data; the other getters return empty values.
     */
    static WebChromeClient.FileChooserParams acepta(String tipo) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] { tipo }; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void elSelectorDeArchivosDevuelveLaEleccion() {
        MainActivity a = iniciar();
        WebChromeClient c = shadowOf(web(a)).getWebChromeClient();
        List<Uri[]> recibidos = new ArrayList<>();
        ValueCallback<Uri[]> cb = recibidos::add;

        assertTrue(c.onShowFileChooser(web(a), cb, acepta("application/json")));
        Intent selector = shadowOf(a).getNextStartedActivity();
        Intent pedir = dentroDelSelector(selector);
        assertEquals(Intent.ACTION_GET_CONTENT, pedir.getAction());
        assertEquals("*/*", pedir.getType());
        // A cancelled pick must still answer the callback, with null, which is why index 0 holds
        // null.
        shadowOf(a).receiveResult(selector, Activity.RESULT_CANCELED, null);
        assertNull(recibidos.get(0));

        Uri elegido = Uri.parse("content://otra.app/respaldo.json");
        assertTrue(c.onShowFileChooser(web(a), cb, acepta("image/png")));
        selector = shadowOf(a).getNextStartedActivity();
        assertEquals("image/png", dentroDelSelector(selector).getType());
        shadowOf(a).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(elegido));
        // An OK result delivers a one-element array with the picked data URI, as the second
        // callback value.
        assertArrayEquals(new Uri[] { elegido }, recibidos.get(1));
    }

    @Test
    public void atrasPreguntaALaPagina() {
        MainActivity a = iniciar();
        ShadowWebView w = shadowOf(web(a));
        // If window.app is missing the expression yields false, so a page without it lets Back
        // close the activity.
        a.onBackPressed();
        assertEquals("window.app ? app.atras() : false", w.getLastEvaluatedJavascript());
        // "true" means the page handled Back and the activity stays; "false" finishes it.
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(a.isFinishing());
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(a.isFinishing());
    }

    @Test
    public void laPausaSeAvisaALaPagina() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.pause();
        assertEquals("window.app && app.pausa()", shadowOf(web(c.get())).getLastEvaluatedJavascript());
    }

    @Test
    public void laRecreacionRestauraLaPagina() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The entry pushed into the shadow's history becomes the current URL, and the new WebView
        // after recreate must show it.
        shadowOf(web(c.get())).pushEntryToHistory("https://appassets.androidplatform.net/assets/b.html");
        c.recreate();
        assertEquals("https://appassets.androidplatform.net/assets/b.html", web(c.get()).getUrl());
    }
}
