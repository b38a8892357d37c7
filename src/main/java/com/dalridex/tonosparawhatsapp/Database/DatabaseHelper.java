/*
 * Keeps one SQLiteOpenHelper over tonos.db per application. Its tonos and favoritos tables share
 * one schema that mirrors Tono's fields. save writes a Tono into either table, replacing by id,
 * and query turns matching rows back into Tono objects, newest first, so the DAOs only pass a
 * table name and a where clause. Callers must go through getInstance, because the constructor is
 * private.
 */
package com.dalridex.tonosparawhatsapp.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalridex.tonosparawhatsapp.Model.Tono;

import java.util.ArrayList;

/**
 * The app's one database: the catalogue in "tonos" and the favourites in "favoritos", both with
 * the columns of Tono.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "tonos.db";
    /**
     * Raising this makes SQLite call onUpgrade on an existing database, and onUpgrade leaves the
     * tables as they are.
     */
    private static final int DATABASE_VERSION = 1;
    static final String TABLE_TONOS = "tonos";
    static final String TABLE_FAVORITOS = "favoritos";

    private static DatabaseHelper instance;
    private final Context context;

    /** One helper for the application; a new application (as under Robolectric) gets its own. */
    public static synchronized DatabaseHelper getInstance(Context context) {
        Context application = context.getApplicationContext();
        // A different application context means a new application, as between tests, so the old
        // helper is closed before it is replaced and its connection is not left open.
        if (instance == null || instance.context != application) {
            if (instance != null)
                instance.close();
            instance = new DatabaseHelper(application);
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : new String[]{TABLE_TONOS, TABLE_FAVORITOS}) {
            // Both tables get identical columns, so save and query work on either one by name; id
            // is the primary key, which CONFLICT_REPLACE in save keys on.
            db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY, nombre TEXT, "
                    + "fecha_modificacion TEXT, url TEXT, resource_id TEXT, categoria_id INTEGER)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Inserts the tone, or replaces the row that has its id. */
    void save(String table, Tono tono) {
        ContentValues values = new ContentValues();
        values.put("id", tono.getId());
        values.put("nombre", tono.getNombre());
        values.put("fecha_modificacion", tono.getFechaModificacion());
        values.put("url", tono.getUrlTono());
        values.put("resource_id", tono.getResourceId());
        values.put("categoria_id", tono.getCategoriaId());
        // With CONFLICT_REPLACE, saving a tone whose id is already stored drops the old row and
        // inserts the new one, so the table keeps one row holding the later values.
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Newest first by fecha_modificacion. */
    ArrayList<Tono> query(String table, String selection, String... selectionArgs) {
        ArrayList<Tono> tonos = new ArrayList<>();
        // fecha_modificacion is TEXT, so rows are ordered as strings; id DESC breaks ties, so two
        // tones with the same date come out as id 5 before id 3.
        Cursor c = getReadableDatabase().query(table, null, selection, selectionArgs, null, null,
                "fecha_modificacion DESC, id DESC");
        try {
            while (c.moveToNext()) {
                // getColumnIndexOrThrow throws if a column is missing instead of returning -1.
                tonos.add(new Tono(c.getInt(c.getColumnIndexOrThrow("id")),
                        c.getString(c.getColumnIndexOrThrow("nombre")),
                        c.getString(c.getColumnIndexOrThrow("fecha_modificacion")),
                        c.getString(c.getColumnIndexOrThrow("url")),
                        c.getString(c.getColumnIndexOrThrow("resource_id")),
                        c.getInt(c.getColumnIndexOrThrow("categoria_id"))));
            }
        } finally {
            // The cursor is closed even when reading a row throws.
            c.close();
        }
        return tonos;
    }
}
