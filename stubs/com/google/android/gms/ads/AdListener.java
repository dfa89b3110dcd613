/*
 * Stand-in for the ad service, which is not rebuilt here: the callbacks that this app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
