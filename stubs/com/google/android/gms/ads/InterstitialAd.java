package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the ad SDK's full-screen ad: there is no ad server here, so no ad is ever loaded or shown. */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * The request is ignored, so no listener hears onAdLoaded or onAdFailedToLoad.
     */
    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    /** Always false: nothing is ever loaded. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
