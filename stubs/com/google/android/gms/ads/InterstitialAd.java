package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Stand-in for the interstitial ad: loadAd() makes an ad ready at once, isLoaded() tells whether
 * one is ready, show() shows it as a plain dialog and uses it up. No ad network is asked.
 */
public class InterstitialAd {
    private final Context context;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /**
     * There is no AdRequest and no network here: the ad is ready at once, unlike the SDK, which
     * loads in the background.
     */
    public void loadAd() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        new AlertDialog.Builder(context).setMessage("Advertisement").setPositiveButton(android.R.string.ok, null).show();
    }
}
