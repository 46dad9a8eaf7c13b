// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** What every chart part has: whether it is drawn, and its text colour. */
public abstract class ComponentBase {

    private boolean mEnabled = true;
    private int mTextColor = Color.BLACK;

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(final boolean enabled) {
        mEnabled = enabled;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(final int color) {
        mTextColor = color;
    }
}
