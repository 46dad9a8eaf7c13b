// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.data;

/** One bar: its value at an x index. */
public class BarEntry extends Entry {

    public BarEntry(final float val, final int xIndex) {
        super(val, xIndex);
    }
}
