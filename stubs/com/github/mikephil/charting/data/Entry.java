// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.data;

/** One y value at an x index (the index into the chart's x labels). */
public class Entry {

    private float mVal;
    private final int mXIndex;

    public Entry(final float val, final int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal() {
        return mVal;
    }

    public void setVal(final float val) {
        mVal = val;
    }

    public int getXIndex() {
        return mXIndex;
    }
}
