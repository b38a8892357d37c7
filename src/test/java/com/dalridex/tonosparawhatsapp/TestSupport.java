package com.dalridex.tonosparawhatsapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.dalridex.tonosparawhatsapp.Model.Tono;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import tonoserver.TonoServer;

/** Shared by the tests: the stub web service on a free port, and waiting for AsyncTasks. */
class TestSupport {

    /** Runs the main looper until the condition holds; AsyncTasks run on real threads. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Writes <folder>/<categoria>/<nombre>.mp3, modified at the given time. */
    static File writeTone(File folder, int categoria, String nombre, long modified) throws IOException {
        File file = new File(folder, categoria + "/" + nombre + ".mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("ID3 " + nombre).getBytes("UTF-8"));
        file.setLastModified(modified);
        return file;
    }

    /** Starts the stub web service over the folder and points the app at it. */
    static HttpServer serve(File folder) throws IOException {
        HttpServer server = TonoServer.start(0, folder);
        Constants.WEBSERVICE_URL = "http://localhost:" + server.getAddress().getPort() + "/";
        return server;
    }

    /** Points the app at a closed port of this machine: every sync fails. */
    static void noServer() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        Constants.WEBSERVICE_URL = "http://localhost:" + socket.getLocalPort() + "/";
    }

    /** Grants or denies the app to write system settings (granted by default). */
    static void setWriteSettings(Context context, boolean allowed) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    static Fragment page(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return fragment;
        throw new AssertionError(type + " not attached");
    }

    /** Clicks a button of the CATEGORÍAS tab and opens the screen it starts. */
    static ActivityController<TonosGenerico> openCategory(PrincipalActivity activity, int buttonId) {
        page(activity, TabCategoriasFragment.class).getView().findViewById(buttonId).performClick();
        return Robolectric.buildActivity(TonosGenerico.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    /** The NUEVOS page once its sync has ended, which hides its progress bar. */
    static View syncedNuevos(FragmentActivity activity) {
        View page = page(activity, TabNuevosFragment.class).getView();
        waitFor(() -> page.findViewById(R.id.tab_nuevos_progress_bar).getVisibility() == View.GONE);
        return page;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((Tono) list.getAdapter().getItem(i)).getNombre());
        return names;
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}
