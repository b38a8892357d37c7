package com.dalridex.tonosparawhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.dalridex.tonosparawhatsapp.Database.TonosDao;
import com.dalridex.tonosparawhatsapp.Model.Tono;
import com.dalridex.tonosparawhatsapp.webservices.SyncUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Catalogue sync from the stub web service into the local database and the NUEVOS list. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void serveTwoCategories() throws Exception {
        TestSupport.writeTone(folder.getRoot(), 2, "Hola", 1_700_000_000_000L);
        TestSupport.writeTone(folder.getRoot(), 4, "Gallo", 1_700_000_100_000L);
        TestSupport.writeTone(folder.getRoot(), 2, "Buenos días", 1_700_000_050_000L);
        server = TestSupport.serve(folder.getRoot());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void startSyncsAndListsTheServedTonesNewestFirst() {
        PrincipalActivity activity = Robolectric.setupActivity(PrincipalActivity.class);
        View page = TestSupport.syncedNuevos(activity);
        assertEquals(Arrays.asList("Gallo", "Buenos días", "Hola"), TestSupport.names(page.findViewById(R.id.list3)));
        assertEquals(Arrays.asList("Buenos días", "Hola"),
                TestSupport.names(TestSupport.openCategory(activity, R.id.button_voice).get().findViewById(R.id.list3)));
    }

    @Test
    public void syncAgainAddsTheNewToneOnly() throws Exception {
        assertTrue(new SyncUtil(app).downloadData());
        TestSupport.writeTone(folder.getRoot(), 5, "Pitido", 1_700_000_200_000L);
        assertTrue(new SyncUtil(app).downloadData());

        assertEquals(Arrays.asList("Pitido", "Gallo", "Buenos días", "Hola"), names(TonosDao.getInstance(app).getNews()));
        Tono pitido = TonosDao.getInstance(app).getAllbyCategoria(5).get(0);
        assertTrue(pitido.getUrlTono().endsWith("/files/5/Pitido.mp3"));
        assertEquals("2023-11-14 22:16:40", pitido.getFechaModificacion());
    }

    @Test
    public void failedSyncShowsTheToastAndKeepsTheList() throws Exception {
        assertTrue(new SyncUtil(app).downloadData());
        TestSupport.noServer();

        PrincipalActivity activity = Robolectric.setupActivity(PrincipalActivity.class);
        View page = TestSupport.syncedNuevos(activity);
        assertEquals("Error al actualizar tonos", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ((ListView) page.findViewById(R.id.list3)).getAdapter().getCount());
    }

    @Test
    public void noConnectionRunsNoSyncAndTheProgressBarStays() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PrincipalActivity activity = Robolectric.setupActivity(PrincipalActivity.class);
        Thread.sleep(300);
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(View.VISIBLE, TestSupport.page(activity, TabNuevosFragment.class).getView()
                .findViewById(R.id.tab_nuevos_progress_bar).getVisibility());
        assertTrue(TonosDao.getInstance(app).getNews().isEmpty());
    }

    @Test
    public void malformedCatalogueAndHttpErrorSaveNothing() throws Exception {
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/malformed/tonos", exchange -> respond(exchange, 200, "[{\"id\":1,"));
        bad.createContext("/error/tonos", exchange -> respond(exchange, 500, "[]"));
        bad.start();
        try {
            String base = "http://localhost:" + bad.getAddress().getPort();
            Constants.WEBSERVICE_URL = base + "/malformed/";
            assertFalse(new SyncUtil(app).downloadData());
            Constants.WEBSERVICE_URL = base + "/error/";
            assertFalse(new SyncUtil(app).downloadData());
            assertEquals(Collections.emptyList(), TonosDao.getInstance(app).getNews());
        } finally {
            bad.stop(0);
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        exchange.sendResponseHeaders(status, body.length());
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body.getBytes("UTF-8"));
        }
    }

    private static List<String> names(List<Tono> tonos) {
        List<String> names = new ArrayList<>();
        for (Tono tono : tonos)
            names.add(tono.getNombre());
        return names;
    }
}
