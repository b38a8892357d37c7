package com.dalridex.tonosparawhatsapp.util;

import android.content.Context;
import android.os.Environment;
import android.util.TypedValue;

import com.dalridex.tonosparawhatsapp.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUtil {

    public static int getPixels(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Downloads the url into the app's cache folder under fileName and returns its path, or null
     * when the server refuses: the connection, or the request with anything but 200.
     */
    public static String downloadFile(String url, String fileName, Context context) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            File file = new File(context.getCacheDir(), fileName);
            copy(connection.getInputStream(), file);
            return file.getAbsolutePath();
        } catch (ConnectException e) {
            return null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies the file into the public folder of the given Environment directory (Ringtones,
     * Notifications, Alarms) and returns the copy's path, or null when it can't be written there.
     */
    public static String copyToExternalMediaFolder(Context context, String directory, String path) {
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        File source = new File(path);
        File target = new File(folder, source.getName());
        try {
            if (!folder.isDirectory() && !folder.mkdirs())
                return null;
            copy(new FileInputStream(source), target);
        } catch (IOException e) {
            return null;
        }
        return target.length() == source.length() ? target.getAbsolutePath() : null;
    }

    /** Copies the stream into the file and closes both. */
    private static void copy(InputStream is, File target) throws IOException {
        try (InputStream in = is; OutputStream os = new FileOutputStream(target)) {
            Utils.CopyStream(in, os);
        }
    }
}
