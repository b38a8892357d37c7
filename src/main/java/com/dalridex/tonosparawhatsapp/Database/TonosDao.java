package com.dalridex.tonosparawhatsapp.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalridex.tonosparawhatsapp.Model.Tono;

import java.util.ArrayList;
import java.util.List;

/**
 * The local copy of the catalogue that SyncUtil fills and the lists read.
 */
public class TonosDao {
    private final DatabaseHelper helper;

    public static TonosDao getInstance(Context context) {
        return new TonosDao(DatabaseHelper.getInstance(context));
    }

    private TonosDao(DatabaseHelper helper) {
        this.helper = helper;
    }

    /** Every tone, newest first. */
    public ArrayList<Tono> getNews() {
        return helper.query(DatabaseHelper.TABLE_TONOS, null);
    }

    /** The tones of one category, newest first. */
    public ArrayList<Tono> getAllbyCategoria(int categoriaId) {
        return helper.query(DatabaseHelper.TABLE_TONOS, "categoria_id = ?", String.valueOf(categoriaId));
    }

    /** Saves the tones in one transaction; a tone already held (same id) is replaced. */
    public void saveAll(List<Tono> tonos) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Tono tono : tonos)
                helper.save(DatabaseHelper.TABLE_TONOS, tono);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
