/*
 * Stand-in for the ad service (banner and interstitial ads): it lets the app's calls run and
 * shows no ad.
 */
package com.dalridex.tonosparawhatsapp.mipublicidad;

import android.app.Activity;
import android.widget.FrameLayout;

public class Admob {
    public static Admob miPublicidad;

    public static void Init(Activity activity) {
        miPublicidad = new Admob();
    }

    /** Shows no banner: the container stays empty. */
    public void baner(FrameLayout contenedor, Activity activity) {
    }

    /** Shows no interstitial. */
    public void verInterstitialAd() {
    }
}
