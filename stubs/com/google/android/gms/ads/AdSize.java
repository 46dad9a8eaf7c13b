// Stand-in for the Google Mobile Ads SDK (not usable here): only the members the app calls.
package com.google.android.gms.ads;

/**
 * Width and height of a banner in dp.
 */
public final class AdSize {

    private final int width;
    private final int height;

    public AdSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return this.width + "x" + this.height;
    }
}
