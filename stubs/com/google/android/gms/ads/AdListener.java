// Stand-in for the Google Mobile Ads SDK (not usable here): only the members the app calls.
package com.google.android.gms.ads;

/**
 * Told whether a banner ad has loaded. Here ads never load: only onAdFailedToLoad is called.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(final LoadAdError error) {
    }
}
