// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/** What the charts read from any data set when drawing it. */
public interface IDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    float getYMin();

    float getYMax();

    String getLabel();

    /** The colour for the entry at index; colours repeat when there are fewer than entries. */
    int getColor(int index);
}
