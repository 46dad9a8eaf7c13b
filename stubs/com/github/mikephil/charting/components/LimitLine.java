// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** A horizontal line at a fixed value of an axis, with an optional label. */
public class LimitLine {

    private final float mLimit;
    private final String mLabel;
    private float mLineWidth = 2f;
    private int mLineColor = Color.rgb(237, 91, 91);

    public LimitLine(final float limit, final String label) {
        mLimit = limit;
        mLabel = label;
    }

    public float getLimit() {
        return mLimit;
    }

    public String getLabel() {
        return mLabel;
    }

    /** Line width in dp. */
    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(final float width) {
        mLineWidth = width;
    }

    public int getLineColor() {
        return mLineColor;
    }

    public void setLineColor(final int color) {
        mLineColor = color;
    }
}
