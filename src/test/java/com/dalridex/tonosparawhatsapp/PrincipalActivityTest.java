package com.dalridex.tonosparawhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dalridex.tonosparawhatsapp.Database.FavoritosDao;
import com.dalridex.tonosparawhatsapp.Database.TonosDao;
import com.dalridex.tonosparawhatsapp.Model.Tono;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** Start: the tabs, the permission request, the pages' lifecycle, help and the category screens. */
@RunWith(RobolectricTestRunner.class)
public class PrincipalActivityTest {

    /** The README's start: NUEVOS syncs from Constants.WEBSERVICE_URL, the stub web service on port 8080. */
    @Test
    public void startShowsTheTabsAndAsksForThePermissions() {
        PrincipalActivity activity = Robolectric.setupActivity(PrincipalActivity.class);
        System.out.println("NUEVOS: " + TestSupport.names(TestSupport.syncedNuevos(activity).findViewById(R.id.list3)));

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("NUEVOS", tabs.getTabAt(0).getText());
        assertEquals("CATEGORÍAS", tabs.getTabAt(1).getText());
        assertEquals("FAVORITOS", tabs.getTabAt(2).getText());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PrincipalActivity.INITIAL_REQUEST, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains("android.permission.WRITE_EXTERNAL_STORAGE"));

        // Once storage is granted, the write-settings screen opens.
        shadowOf(activity).clearNextStartedActivities();
        TestSupport.setWriteSettings(activity, false);
        activity.onRequestPermissionsResult(PrincipalActivity.INITIAL_REQUEST, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void selectingATabResumesThatPage() throws Exception {
        TestSupport.noServer();
        ActivityController<PrincipalActivity> controller = Robolectric.buildActivity(PrincipalActivity.class).setup();
        PrincipalActivity activity = controller.get();
        ListView favoritos = (ListView) TestSupport.page(activity, TabFavoritosFragment.class).getView();
        assertEquals(0, favoritos.getAdapter().getCount());

        FavoritosDao.getInstance(activity).insert(new Tono(7, "Gallo", "2026-01-01 00:00:00", "http://localhost/files/4/Gallo.mp3", "", 4));
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        TestSupport.waitFor(() -> favoritos.getAdapter().getCount() == 1);
        assertEquals(Collections.singletonList("Gallo"), TestSupport.names(favoritos));

        // Re-created, as on rotation: the pages shown are the ones the FragmentManager restored.
        controller.recreate();
        ListView restored = (ListView) TestSupport.page(controller.get(), TabFavoritosFragment.class).getView();
        ViewPager pager = controller.get().findViewById(R.id.viewpager);
        pager.setCurrentItem(0);
        FavoritosDao.getInstance(activity).insert(new Tono(8, "Hola", "2026-01-02 00:00:00", "http://localhost/files/4/Hola.mp3", "", 4));
        pager.setCurrentItem(2);
        TestSupport.waitFor(() -> restored.getAdapter().getCount() == 2);
    }

    @Test
    public void configMenuOpensTheHelp() {
        PrincipalActivity activity = Robolectric.setupActivity(PrincipalActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(activity).clickMenuItem(R.id.config);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AyudaActivity.class.getName(), intent.getComponent().getClassName());
        AyudaActivity ayuda = Robolectric.buildActivity(AyudaActivity.class, intent).setup().get();
        assertTrue(((TextView) ayuda.findViewById(R.id.tvAyuda)).getText().toString().contains("Toca un tono"));
    }

    @Test
    public void eachCategoryButtonOpensItsTonesAndUpClosesIt() throws Exception {
        TestSupport.noServer();
        String[] nombres = {"Con voz", "Divertidos", "Animales", "Tonos", "Timbres"};
        int[] buttons = {R.id.button_voice, R.id.button_funny, R.id.button_animals, R.id.button_tones, R.id.button_ring};
        for (int categoria = 2; categoria <= 6; categoria++)
            TonosDao.getInstance(RuntimeEnvironment.getApplication()).saveAll(Collections.singletonList(
                    new Tono(categoria, "Tono " + categoria, "2026-01-0" + categoria + " 00:00:00", "http://localhost/files/" + categoria + "/t.mp3", "", categoria)));
        PrincipalActivity activity = Robolectric.setupActivity(PrincipalActivity.class);

        for (int i = 0; i < buttons.length; i++) {
            TonosGenerico generico = TestSupport.openCategory(activity, buttons[i]).get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

            assertEquals(nombres[i], generico.getSupportActionBar().getTitle());
            assertEquals(Collections.singletonList("Tono " + (i + 2)), TestSupport.names(generico.findViewById(R.id.list3)));
            shadowOf(generico).clickMenuItem(android.R.id.home);
            assertTrue(generico.isFinishing());
        }
    }
}
