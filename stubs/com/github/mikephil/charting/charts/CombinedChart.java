// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.CombinedData;

/** A chart of bars with lines drawn over them. */
public class CombinedChart extends BarLineChartBase<CombinedData> {

    public CombinedChart(final Context context) {
        super(context);
    }

    public CombinedChart(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CombinedChart(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Bars first, lines on top, each written with the value settings of its own data. */
    @Override
    protected void drawAllData(final Canvas canvas, final CombinedData data, final RectF content, final int xCount,
            final boolean centered, final boolean values) {
        if (data.getBarData() != null) {
            drawDataSets(canvas, data.getBarData(), content, xCount, centered, values);
        }
        if (data.getLineData() != null) {
            drawDataSets(canvas, data.getLineData(), content, xCount, centered, values);
        }
    }
}
