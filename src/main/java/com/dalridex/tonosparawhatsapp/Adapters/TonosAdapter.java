/*
 * Binds a list of tones to item_tono rows. Each row shows the tone's name and is tinted light blue
 * when its data position equals the selection set by setDataSelection. Its heart is blue when
 * FavoritosDao finds a favourite with the same id and name, grey otherwise. A tap on the heart
 * goes to the Listener, which decides what the tap does and reloads the list itself. The list
 * given to the constructor is read on every call, so changes to it show once notifyDataSetChanged
 * runs.
 */
package com.dalridex.tonosparawhatsapp.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalridex.tonosparawhatsapp.Database.FavoritosDao;
import com.dalridex.tonosparawhatsapp.Model.Tono;
import com.dalridex.tonosparawhatsapp.R;

import java.util.ArrayList;

/**
 * One row per tone: its name and a heart that is blue while the tone is a favourite. Rows and
 * data indexes are the same here; the callers convert with getDataPosition all the same.
 */
public class TonosAdapter extends BaseAdapter {

    /**
     * Gets the adapter, the tapped heart, the row and its index in the data list; here the two
     * indexes are equal.
     */
    public interface Listener {
        void onLikeClick(TonosAdapter adapter, View v, int rowPosition, int dataPosition);
    }

    private final Context context;
    private final Listener listener;
    private final ArrayList<Tono> data;
    /**
     * -1 matches no data position, so no row is tinted until setDataSelection is called.
     */
    private int dataSelection = -1;

    public TonosAdapter(Context context, Listener listener, ArrayList<Tono> data) {
        this.context = context;
        this.listener = listener;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Tono getItem(int row) {
        return data.get(row);
    }

    @Override
    public long getItemId(int row) {
        // Row ids are catalogue ids, so a row holding the tone with id 7 reports 7.
        return getItem(row).getId();
    }

    public int getDataPosition(int row) {
        return row;
    }

    public Tono getTone(int dataPosition) {
        return data.get(dataPosition);
    }

    public int getDataCount() {
        return data.size();
    }

    /** Marks the tone being played; -1 marks none. */
    public void setDataSelection(int dataPosition) {
        dataSelection = dataPosition;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int row, View convertView, ViewGroup parent) {
        // A recycled row keeps everything it showed before, so the name, background, heart and
        // click listener are all set again on every call; otherwise it would keep the previous
        // tone's tint or heart.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_tono, parent, false);
        Tono tono = getItem(row);

        ((TextView) view.findViewById(R.id.tvNombre)).setText(tono.getNombre());
        view.setBackgroundColor(getDataPosition(row) == dataSelection ? Color.parseColor("#BBDEFB") : Color.TRANSPARENT);

        // This is one database query per bound row; a favourite counts only when both the id and
        // the name match.
        boolean favorito = FavoritosDao.getInstance(context).get(tono.getId(), tono.getNombre()) != null;
        ImageView ivLike = view.findViewById(R.id.ivLike);
        ivLike.setImageResource(favorito ? R.drawable.ic_heart_blue : R.drawable.ic_heart_grey);
        // The listener is replaced on each bind, so a recycled heart reports the row it shows now;
        // row is final so that it can be captured here.
        ivLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLikeClick(TonosAdapter.this, v, row, getDataPosition(row));
            }
        });
        return view;
    }
}
