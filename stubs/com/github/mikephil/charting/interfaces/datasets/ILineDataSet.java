// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.LineDataSet;

/** A data set drawn as a line. */
public interface ILineDataSet extends IDataSet {

    float getLineWidth();

    boolean isDrawCirclesEnabled();

    int getCircleColor();

    LineDataSet.Mode getMode();

    float getCubicIntensity();
}
