// Stand-in for the Google Mobile Ads SDK (not usable here): only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A banner view that never gets an ad: each load ends with "no fill" at its listener.
 */
public class AdView extends FrameLayout {

    /** The SDK's code for a request that got no ad. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private AdSize adSize;
    private String adUnitId;

    public AdView(final Context context) {
        super(context);
    }

    public AdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AdListener getAdListener() {
        return this.adListener;
    }

    public void setAdListener(final AdListener adListener) {
        this.adListener = adListener;
    }

    public AdSize getAdSize() {
        return this.adSize;
    }

    public void setAdSize(final AdSize adSize) {
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return this.adUnitId;
    }

    public void setAdUnitId(final String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(final AdRequest request) {
        if (this.adSize == null || this.adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        this.mainHandler.post(() -> {
            final AdListener listener = this.adListener;
            if (listener != null) {
                listener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"));
            }
        });
    }

    public void pause() {
    }

    public void destroy() {
        this.mainHandler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
