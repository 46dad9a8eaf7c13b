// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** Line data sets over shared x labels. */
public class LineData extends ChartData<ILineDataSet> {

    public LineData() {
        super(null, null);
    }

    public LineData(final List<String> xVals, final List<ILineDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
