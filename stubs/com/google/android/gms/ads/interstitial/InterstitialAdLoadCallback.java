// Stand-in for the Google Mobile Ads SDK (not usable here): only the members the app calls.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/**
 * Told whether an interstitial ad has loaded. Here ads never load: only onAdFailedToLoad is called.
 */
public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(final InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(final LoadAdError error) {
    }
}
