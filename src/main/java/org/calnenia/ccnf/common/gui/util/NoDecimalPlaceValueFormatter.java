/*
 * Formats chart values as whole numbers with grouping separators, for both data point labels and
 * the Y axis.
 */
package org.calnenia.ccnf.common.gui.util;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/**
 * Formatter that takes a float value and returns a String that has no trailing decimal places.
 */
public class NoDecimalPlaceValueFormatter implements ValueFormatter, YAxisValueFormatter {

    private final DecimalFormat decimalFormat;

    public NoDecimalPlaceValueFormatter() {
        // DecimalFormat rounds HALF_EVEN by default, so 1234.5f gives 1,234 and 1235.5f gives
        // 1,236; separators follow the default locale.
        this.decimalFormat = new DecimalFormat("###,###,##0");
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // Only the value is used; the entry, data set index and viewport are ignored.
        return decimalFormat.format(value);
    }

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        return decimalFormat.format(value);
    }

}
