/*
 * Reads and writes the favoritos table through the shared DatabaseHelper; each getInstance call
 * wraps that one helper in a new object.
 */
package com.dalridex.tonosparawhatsapp.Database;

import android.content.Context;

import com.dalridex.tonosparawhatsapp.Model.Tono;

import java.util.ArrayList;

/**
 * The tones marked with the heart.
 */
public class FavoritosDao {
    private final DatabaseHelper helper;

    public static FavoritosDao getInstance(Context context) {
        return new FavoritosDao(DatabaseHelper.getInstance(context));
    }

    private FavoritosDao(DatabaseHelper helper) {
        this.helper = helper;
    }

    /** The favourite with this id and name, or null when the tone is not a favourite. */
    public Tono get(int id, String nombre) {
        // Both the id and the name must match, so a favourite saved under another name for the
        // same id is not found; del, by contrast, removes by id alone.
        ArrayList<Tono> tonos = helper.query(DatabaseHelper.TABLE_FAVORITOS, "id = ? AND nombre = ?",
                String.valueOf(id), nombre);
        return tonos.isEmpty() ? null : tonos.get(0);
    }

    public ArrayList<Tono> getAll() {
        // A null selection returns every favourite, newest first.
        return helper.query(DatabaseHelper.TABLE_FAVORITOS, null);
    }

    public void insert(Tono tono) {
        helper.save(DatabaseHelper.TABLE_FAVORITOS, tono);
    }

    public void del(int id) {
        helper.getWritableDatabase().delete(DatabaseHelper.TABLE_FAVORITOS, "id = ?",
                new String[]{String.valueOf(id)});
    }
}
