// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** One pie data set; the x labels name the slices. */
public class PieData extends ChartData<PieDataSet> {

    public PieData(final List<String> xVals, final PieDataSet dataSet) {
        super(xVals, new ArrayList<PieDataSet>());
        if (dataSet != null) {
            getDataSets().add(dataSet);
        }
    }

    /** The slices' data set, or null. */
    public PieDataSet getDataSet() {
        return getDataSets().isEmpty() ? null : getDataSets().get(0);
    }
}
