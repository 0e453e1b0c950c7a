package com.google.android.gms.ads;

/** Stand-in for the ad SDK's ad listener: callers override what they need; the stand-ins never call it. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
