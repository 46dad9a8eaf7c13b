// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** Holds the area of the chart view that the data is drawn into. */
public class ViewPortHandler {

    private final RectF mContentRect = new RectF();

    public RectF getContentRect() {
        return mContentRect;
    }

    public void setContentRect(final RectF contentRect) {
        mContentRect.set(contentRect);
    }
}
