/*
 * Downloads the tone catalogue over HTTP, turns each JSON entry into a Tono with an empty
 * resourceId, and saves them all in one transaction through TonosDao. The whole body is read and
 * the connection closed before any parsing starts. A bad entry therefore fails the sync before
 * anything is written.
 */
package com.dalridex.tonosparawhatsapp.webservices;

import android.content.Context;
import android.util.Log;

import com.dalridex.tonosparawhatsapp.Constants;
import com.dalridex.tonosparawhatsapp.Database.TonosDao;
import com.dalridex.tonosparawhatsapp.Model.Tono;
import com.dalridex.tonosparawhatsapp.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches the catalogue from the tone web service (Constants.WEBSERVICE_URL + "tonos", a JSON
 * array of {id, nombre, fecha_modificacion, url, categoria_id}) and saves it through TonosDao.
 */
public class SyncUtil {
    private final Context context;

    public SyncUtil(Context context) {
        this.context = context;
    }

    /** True when the whole catalogue was fetched and saved; nothing is saved otherwise. */
    public boolean downloadData() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Constants.WEBSERVICE_URL + "tonos").openConnection();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                // Any status but 200 returns false before the body is read; the finally still
                // disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return false;
                try (InputStream is = connection.getInputStream()) {
                    Utils.CopyStream(is, body);
                }
            } finally {
                connection.disconnect();
            }

            // The body is decoded explicitly as UTF-8, so accented names do not depend on the
            // platform's default charset.
            JSONArray catalogo = new JSONArray(body.toString("UTF-8"));
            ArrayList<Tono> tonos = new ArrayList<>();
            for (int i = 0; i < catalogo.length(); i++) {
                JSONObject o = catalogo.getJSONObject(i);
                // getInt and getString throw JSONException when a key is missing, so one
                // incomplete entry fails the whole sync.
                tonos.add(new Tono(o.getInt("id"), o.getString("nombre"), o.getString("fecha_modificacion"),
                        o.getString("url"), "", o.getInt("categoria_id")));
            }
            // Stored tones with the same id are replaced; tones that are no longer in the
            // catalogue stay in the table.
            TonosDao.getInstance(context).saveAll(tonos);
            return true;
        } catch (IOException | JSONException e) {
            // A network error or a malformed body is logged and reported as false rather than
            // thrown.
            Log.e("SyncUtil", "Sync failed", e);
            return false;
        }
    }
}
