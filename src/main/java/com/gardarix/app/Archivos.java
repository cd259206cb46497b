package com.gardarix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Proveedor de content://com.gardarix.app.archivos/<nombre>: las apps que reciben un PDF o un
 * respaldo leen, solo para lectura, el archivo cache/compartir/<nombre> que MainActivity escribió.
 */
public class Archivos extends ContentProvider {

    @Override
    public boolean onCreate() { return true; }

    private File archivo(Uri u) {
        return new File(new File(getContext().getCacheDir(), "compartir"), u.getLastPathSegment());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri u, String modo) throws FileNotFoundException {
        return ParcelFileDescriptor.open(archivo(u), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override // nombre y tamaño, lo que piden las apps que reciben el archivo
    public Cursor query(Uri u, String[] proyeccion, String seleccion, String[] args, String orden) {
        File f = archivo(u);
        MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        c.addRow(new Object[] { f.getName(), f.length() });
        return c;
    }

    @Override
    public String getType(Uri u) {
        String n = u.getLastPathSegment();
        return n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".json") ? "application/json" : null;
    }

    @Override
    public Uri insert(Uri u, ContentValues v) { return null; }

    @Override
    public int delete(Uri u, String seleccion, String[] args) { return 0; }

    @Override
    public int update(Uri u, ContentValues v, String seleccion, String[] args) { return 0; }
}
