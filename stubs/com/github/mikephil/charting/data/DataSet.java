// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.data;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** A labelled list of entries with the colours to draw them in. */
public abstract class DataSet<T extends Entry> implements IDataSet {

    private static final int DEFAULT_COLOR = Color.rgb(140, 234, 255);

    private final List<T> mEntries;
    private final String mLabel;
    private final List<Integer> mColors = new ArrayList<Integer>();

    public DataSet(final List<T> yVals, final String label) {
        mEntries = yVals != null ? yVals : new ArrayList<T>();
        mLabel = label;
        mColors.add(DEFAULT_COLOR);
    }

    /** Sets the colours from colour resource ids, resolved through context. */
    @SuppressWarnings("deprecation")
    public void setColors(final int[] colors, final Context context) {
        mColors.clear();
        for (final int colorResId : colors) {
            mColors.add(context.getResources().getColor(colorResId));
        }
    }

    @Override
    public int getColor(final int index) {
        if (mColors.isEmpty()) {
            return DEFAULT_COLOR;
        }
        // An empty colour list gives the default colour here, and a negative index is made
        // positive before the modulo; MPAndroidChart simply takes the index modulo the colour
        // count.
        return mColors.get(Math.abs(index) % mColors.size());
    }

    @Override
    public int getEntryCount() {
        return mEntries.size();
    }

    @Override
    public T getEntryForIndex(final int index) {
        return mEntries.get(index);
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public float getYMin() {
        float min = 0f;
        for (int i = 0; i < mEntries.size(); i++) {
            final float val = mEntries.get(i).getVal();
            if (i == 0 || val < min) {
                min = val;
            }
        }
        return min;
    }

    @Override
    public float getYMax() {
        float max = 0f;
        for (int i = 0; i < mEntries.size(); i++) {
            final float val = mEntries.get(i).getVal();
            if (i == 0 || val > max) {
                max = val;
            }
        }
        return max;
    }
}
