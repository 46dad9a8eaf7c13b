// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * A chart of lines. Its data is any ChartData of line data sets (LineData or one typed as
 * ChartData&lt;ILineDataSet&gt;), since callers set it both ways.
 */
public class LineChart extends BarLineChartBase<ChartData<ILineDataSet>> {

    public LineChart(final Context context) {
        super(context);
    }

    public LineChart(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
