// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** The x labels and data sets of a chart, with how their values are written on it. */
public abstract class ChartData<T extends IDataSet> {

    private final List<String> mXVals;
    private final List<T> mDataSets;
    private boolean mDrawValues = true;
    private int mValueTextColor = Color.BLACK;
    private float mValueTextSize = 9f;
    private ValueFormatter mValueFormatter;

    protected ChartData(final List<String> xVals, final List<T> dataSets) {
        mXVals = xVals != null ? xVals : new ArrayList<String>();
        mDataSets = dataSets != null ? dataSets : new ArrayList<T>();
    }

    /** Number of entries over all data sets. */
    public int getYValCount() {
        int count = 0;
        for (final T set : mDataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    /** Lowest value over all data sets, 0 when there is none. */
    public float getYMin() {
        boolean found = false;
        float min = 0f;
        for (final T set : mDataSets) {
            if (set.getEntryCount() > 0 && (!found || set.getYMin() < min)) {
                min = set.getYMin();
                found = true;
            }
        }
        return min;
    }

    /** Highest value over all data sets, 0 when there is none. */
    public float getYMax() {
        boolean found = false;
        float max = 0f;
        for (final T set : mDataSets) {
            if (set.getEntryCount() > 0 && (!found || set.getYMax() > max)) {
                max = set.getYMax();
                found = true;
            }
        }
        return max;
    }

    public void setDrawValues(final boolean enabled) {
        mDrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public void setValueTextColor(final int color) {
        mValueTextColor = color;
    }

    public int getValueTextColor() {
        return mValueTextColor;
    }

    /** Value text size in dp. */
    public void setValueTextSize(final float size) {
        mValueTextSize = size;
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }

    public void setValueFormatter(final ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public List<T> getDataSets() {
        return mDataSets;
    }
}
