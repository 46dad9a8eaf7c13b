// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.data;

import java.util.List;

/** Entries drawn as pie slices. */
public class PieDataSet extends DataSet<Entry> {

    private float mSliceSpace = 0f;
    private float mSelectionShift = 18f;

    public PieDataSet(final List<Entry> yVals, final String label) {
        super(yVals, label);
    }

    /** Gap between slices, in degrees. */
    public float getSliceSpace() {
        return mSliceSpace;
    }

    public void setSliceSpace(final float space) {
        mSliceSpace = space;
    }

    /** How far a highlighted slice moves out; the stand-in draws no highlights. */
    public float getSelectionShift() {
        return mSelectionShift;
    }

    public void setSelectionShift(final float shift) {
        mSelectionShift = shift;
    }
}
