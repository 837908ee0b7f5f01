/*
 * Stand-in for the ads SDK's InterstitialAd: plain, no network and no real ads. loadAd() marks it
 * loaded; show() on a loaded ad marks it unloaded and then calls the listener's onAdOpened().
 * show() on an ad that is not loaded does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        // the stand-in needs nothing from the context
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdListener l = listener;
        if (l != null) {
            l.onAdOpened();
        }
    }
}
