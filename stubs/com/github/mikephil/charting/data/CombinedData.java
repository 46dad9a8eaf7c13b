// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** Bar data and line data drawn together over shared x labels. */
public class CombinedData extends ChartData<IDataSet> {

    private BarData mBarData;
    private LineData mLineData;

    public CombinedData(final List<String> xVals) {
        super(xVals, new ArrayList<IDataSet>());
    }

    public void setData(final BarData data) {
        mBarData = data;
        collectDataSets();
    }

    public void setData(final LineData data) {
        mLineData = data;
        collectDataSets();
    }

    public BarData getBarData() {
        return mBarData;
    }

    public LineData getLineData() {
        return mLineData;
    }

    private void collectDataSets() {
        getDataSets().clear();
        if (mBarData != null) {
            getDataSets().addAll(mBarData.getDataSets());
        }
        if (mLineData != null) {
            getDataSets().addAll(mLineData.getDataSets());
        }
    }
}
