// Stand-in for the Google Mobile Ads SDK (not usable here): only the members the app calls.
package com.google.ads.mediation.admob;

/**
 * Names the AdMob network when extras are added to an ad request.
 */
public final class AdMobAdapter {
}
