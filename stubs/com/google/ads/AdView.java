// Stand-in for the legacy AdMob SDK (not usable here): only the members the app calls.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * An empty banner container: it never shows an ad.
 */
public class AdView extends FrameLayout {

    public AdView(final Context context) {
        super(context);
    }

    public AdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Releases the banner; it holds nothing but its child views. */
    public void destroy() {
        removeAllViews();
    }
}
