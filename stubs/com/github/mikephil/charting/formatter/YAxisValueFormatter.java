// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

/** Turns a y-axis label value into its text. */
public interface YAxisValueFormatter {

    String getFormattedValue(float value, YAxis yAxis);
}
