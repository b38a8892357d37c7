/*
 * Shows five category buttons. A tap starts the generic tone list screen with a category number
 * and display name as extras, then asks for an interstitial ad. The fragment is its own click
 * listener, and onClick maps each button id to one launcher method. The pause and resume callbacks
 * from the pager host do nothing.
 */
package com.dalridex.tonosparawhatsapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalridex.tonosparawhatsapp.mipublicidad.Admob;

public class TabCategoriasFragment extends Fragment implements View.OnClickListener, FragmentLifecycle {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.tab_categorias_fragment, container, false);

        // All five buttons share this fragment as listener, and onClick tells them apart by view
        // id.
        v.findViewById(R.id.button_voice).setOnClickListener(this);
        v.findViewById(R.id.button_funny).setOnClickListener(this);
        v.findViewById(R.id.button_animals).setOnClickListener(this);
        v.findViewById(R.id.button_tones).setOnClickListener(this);
        v.findViewById(R.id.button_ring).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Clicks on ids not listed here are ignored.
        switch (v.getId()){
            case R.id.button_animals:
                goAnimals();
                break;
            case R.id.button_funny:
                goFunny();
                break;
            case R.id.button_ring:
                goRing();
                break;
            case R.id.button_tones:
                goTones();
                break;
            case R.id.button_voice:
                goVoice();
                break;
        }
    }

    /**
     * Each launcher puts an int extra "categoria" (2 to 6 across the five buttons) and a display
     * name "categoria_nombre", starts TonosGenerico, and then requests the interstitial, while the
     * activity start is still queued.
     */
    private void goVoice() {
        Intent i = new Intent(getActivity(),TonosGenerico.class);
        i.putExtra("categoria", 2);
        i.putExtra("categoria_nombre", "Con voz");
        startActivity(i);
        displayInterstitial();

    }
    private void goFunny() {
        Intent i = new Intent(getActivity(),TonosGenerico.class);
        i.putExtra("categoria", 3);
        i.putExtra("categoria_nombre", "Divertidos");
        startActivity(i);
        displayInterstitial();
    }

    private void goAnimals() {
        Intent i = new Intent(getActivity(),TonosGenerico.class);
        i.putExtra("categoria", 4);
        i.putExtra("categoria_nombre", "Animales");
        startActivity(i);
        displayInterstitial();
    }

    private void goTones() {
        Intent i = new Intent(getActivity(),TonosGenerico.class);
        i.putExtra("categoria", 5);
        i.putExtra("categoria_nombre", "Tonos");
        startActivity(i);
        displayInterstitial();
    }

    private void goRing() {
        Intent i = new Intent(getActivity(),TonosGenerico.class);
        i.putExtra("categoria", 6);
        i.putExtra("categoria_nombre", "Timbres");
        startActivity(i);
        displayInterstitial();
    }

    /**
     * The ad is shown only when the host is PrincipalActivity, which calls Admob.Init in onCreate.
     * With another host, or with no attached activity, the instanceof check fails and nothing
     * happens.
     */
    private void displayInterstitial() {
        if(getActivity() instanceof PrincipalActivity) {
            Admob.miPublicidad.verInterstitialAd();        }


    }

    /**
     * Empty, so moving away from this page or back to it has no effect here.
     */
    @Override
    public void onPauseFragment() {

    }

    @Override
    public void onResumeFragment() {

    }
}
