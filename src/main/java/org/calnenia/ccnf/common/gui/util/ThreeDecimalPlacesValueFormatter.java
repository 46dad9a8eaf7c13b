/*
 * Formats chart values and Y-axis labels with exactly three decimal places and grouping
 * separators. A single DecimalFormat is created per instance and is shared by both interface
 * methods.
 */
package org.calnenia.ccnf.common.gui.util;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/**
 * Value formatter for omitting digits after the third decimal place.
 */
public class ThreeDecimalPlacesValueFormatter implements ValueFormatter, YAxisValueFormatter {

    private final DecimalFormat decimalFormat;
    
    public ThreeDecimalPlacesValueFormatter() {
        // The pattern always shows at least one integer digit and exactly three fraction digits,
        // and groups by threes. Rounding is HALF_EVEN and the symbols follow the default locale.
        // For example, 1234.5678f gives "1,234.568" in an English locale, and 2.5f gives "2.500".
        this.decimalFormat = new DecimalFormat("###,###,##0.000");
    }
    
    @Override
    public String getFormattedValue(final float value, final Entry entry, final int dataSetIndex, final ViewPortHandler viewPortHandler) {
        return decimalFormat.format(value);
    }

    @Override
    public String getFormattedValue(final float value, final YAxis axis) {
        return decimalFormat.format(value);
    }

}
