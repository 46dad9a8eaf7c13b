// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

/** A value axis, on the left or right of the chart. */
public class YAxis extends AxisBase {

    private YAxisValueFormatter mValueFormatter;

    public YAxisValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    public void setValueFormatter(final YAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }
}
