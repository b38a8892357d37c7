/*
 * Shows the favoritos table in a ListView and builds a new adapter from the database when the view
 * is created, when the tab is shown again and after a heart tap. Tapping a heart deletes that
 * favourite by id and reloads, so its row disappears.
 */
package com.dalridex.tonosparawhatsapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dalridex.tonosparawhatsapp.Adapters.TonosAdapter;
import com.dalridex.tonosparawhatsapp.Database.FavoritosDao;

/**
 * FAVORITOS tab: the tones marked with the heart. Its heart removes the tone from the list.
 */
public class TabFavoritosFragment extends Fragment implements FragmentLifecycle {

    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout's root is the ListView itself, which this cast relies on.
        list = (ListView) inflater.inflate(R.layout.tab_favoritos_fragment, container, false);
        load();
        return list;
    }

    private void load() {
        list.setAdapter(new TonosAdapter(getActivity(), mAdapterListener,
                FavoritosDao.getInstance(getActivity()).getAll()));
    }

    private final TonosAdapter.Listener mAdapterListener = new TonosAdapter.Listener() {
        @Override
        public void onLikeClick(TonosAdapter adapter, View v, int rowPosition, int dataPosition) {
            // Every row here is a favourite, so the heart only removes. The id comes from the
            // tapped row, and load then builds a new adapter rather than editing the current list.
            FavoritosDao.getInstance(getActivity()).del(adapter.getItem(rowPosition).getId());
            load();
        }
    };

    @Override
    public void onPauseFragment() {
    }

    /** The favourites may have changed on another page: reloads them. */
    @Override
    public void onResumeFragment() {
        // This can run before onCreateView has made the list; in that case nothing is loaded here,
        // and onCreateView loads the favourites when it runs.
        if (list != null)
            load();
    }
}
