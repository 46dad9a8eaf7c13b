// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** Bar data sets over shared x labels. */
public class BarData extends ChartData<IBarDataSet> {

    public BarData(final List<String> xVals, final List<IBarDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
