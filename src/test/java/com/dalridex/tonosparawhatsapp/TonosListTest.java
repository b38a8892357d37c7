package com.dalridex.tonosparawhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalridex.tonosparawhatsapp.Database.FavoritosDao;
import com.dalridex.tonosparawhatsapp.Database.TonosDao;
import com.dalridex.tonosparawhatsapp.Model.Tono;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** The tone lists of NUEVOS, of a category and of FAVORITOS, their rows and hearts. */
@RunWith(RobolectricTestRunner.class)
public class TonosListTest {

    private static Tono tono(int id, int categoria, String fecha) {
        return new Tono(id, "T" + id, fecha, "http://localhost:1/files/" + categoria + "/T" + id + ".mp3", "", categoria);
    }

    @Before
    public void seed() throws Exception {
        TestSupport.noServer();
        TonosDao.getInstance(RuntimeEnvironment.getApplication()).saveAll(Arrays.asList(
                tono(1, 2, "2026-01-01 10:00:00"), tono(2, 3, "2026-03-01 10:00:00"), tono(3, 2, "2026-02-01 10:00:00")));
    }

    @Test
    public void listsAreNewestFirstAndByCategory() {
        PrincipalActivity activity = Robolectric.setupActivity(PrincipalActivity.class);
        assertEquals(Arrays.asList("T2", "T3", "T1"), TestSupport.names(nuevos(activity)));
        assertEquals(Arrays.asList("T3", "T1"), TestSupport.names(TestSupport.openCategory(activity, R.id.button_voice).get().findViewById(R.id.list3)));

        Intent categoriaUno = new Intent(activity, TonosGenerico.class).putExtra("categoria", 1);
        TonosGenerico nuevos = Robolectric.buildActivity(TonosGenerico.class, categoriaUno).setup().get();
        assertEquals(Arrays.asList("T2", "T3", "T1"), TestSupport.names(nuevos.findViewById(R.id.list3)));
    }

    @Test
    public void heartOnNuevosTogglesTheFavourite() {
        PrincipalActivity activity = Robolectric.setupActivity(PrincipalActivity.class);
        ListView list = nuevos(activity);
        FavoritosDao favoritos = FavoritosDao.getInstance(activity);

        TestSupport.row(list, 0).findViewById(R.id.ivLike).performClick();
        assertNotNull(favoritos.get(2, "T2"));
        assertEquals(R.drawable.ic_heart_blue, heart(list, 0));
        assertEquals(R.drawable.ic_heart_grey, heart(list, 1));

        TestSupport.row(list, 0).findViewById(R.id.ivLike).performClick();
        assertNull(favoritos.get(2, "T2"));
        assertEquals(R.drawable.ic_heart_grey, heart(list, 0));
    }

    @Test
    public void favouriteFromACategoryShowsInFavoritosWhoseHeartRemovesIt() {
        PrincipalActivity activity = Robolectric.setupActivity(PrincipalActivity.class);
        ListView categoria = TestSupport.openCategory(activity, R.id.button_voice).get().findViewById(R.id.list3);
        TestSupport.row(categoria, 0).findViewById(R.id.ivLike).performClick();
        assertEquals(R.drawable.ic_heart_blue, heart(categoria, 0));

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        ListView favoritos = (ListView) TestSupport.page(activity, TabFavoritosFragment.class).getView();
        TestSupport.waitFor(() -> favoritos.getAdapter().getCount() == 1);
        assertEquals(Collections.singletonList("T3"), TestSupport.names(favoritos));

        TestSupport.row(favoritos, 0).findViewById(R.id.ivLike).performClick();
        assertEquals(0, favoritos.getAdapter().getCount());
        assertNull(FavoritosDao.getInstance(activity).get(3, "T3"));
    }

    @Test
    public void tappingARowSelectsItAndPreviousNextStopAtTheEnds() {
        PrincipalActivity activity = Robolectric.setupActivity(PrincipalActivity.class);
        Fragment page = TestSupport.page(activity, TabNuevosFragment.class);
        ListView list = nuevos(activity);
        TextView tvTono = page.getView().findViewById(R.id.tvTono);

        shadowOf(list).performItemClick(0);
        assertEquals("T2", tvTono.getText().toString());
        assertEquals(0xFFBBDEFB, ((ColorDrawable) TestSupport.row(list, 0).getBackground()).getColor());

        page.getView().findViewById(R.id.ivLeft).performClick();
        assertEquals("T2", tvTono.getText().toString());
        page.getView().findViewById(R.id.ivRight).performClick();
        page.getView().findViewById(R.id.ivRight).performClick();
        assertEquals("T1", tvTono.getText().toString());
        page.getView().findViewById(R.id.ivRight).performClick();
        assertEquals("T1", tvTono.getText().toString());
        page.getView().findViewById(R.id.ivLeft).performClick();
        assertEquals("T3", tvTono.getText().toString());
        assertEquals(0xFFBBDEFB, ((ColorDrawable) TestSupport.row(list, 1).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) TestSupport.row(list, 0).getBackground()).getColor());
    }

    private static ListView nuevos(PrincipalActivity activity) {
        return TestSupport.page(activity, TabNuevosFragment.class).getView().findViewById(R.id.list3);
    }

    private static int heart(ListView list, int row) {
        return shadowOf(((ImageView) TestSupport.row(list, row).findViewById(R.id.ivLike)).getDrawable()).getCreatedFromResId();
    }
}
