/*
 * Formats chart values and Y-axis labels with exactly one decimal place and grouping separators. A
 * single DecimalFormat is created per instance and is shared by both interface methods.
 */
package org.calnenia.ccnf.common.gui.util;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/**
 * Value formatter for omitting digits after the single decimal place.
 */
public class SingleDecimalPlaceValueFormatter implements ValueFormatter, YAxisValueFormatter {

    private final DecimalFormat decimalFormat;
    
    public SingleDecimalPlaceValueFormatter() {
        // The pattern always shows at least one integer digit and exactly one fraction digit, and
        // groups by threes. DecimalFormat rounds HALF_EVEN and uses the default locale's symbols.
        // For example, 1234.56f gives "1,234.6" in an English locale, and 0.04f gives "0.0".
        this.decimalFormat = new DecimalFormat("###,###,##0.0");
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
