/*
 * Plots the body fat rates of the stored body profiles between the start and end dates, and
 * registers with WeightActivity as date provider for the body fat chart's two date fields.
 */
package org.calnenia.ccnf.app.gui.weight;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.io.data.BodyProfile;
import org.calnenia.ccnf.app.io.database.CcnfDatabase;

/**
 * The fragment for the body fat rate chart view.
 * 
 */
public class BodyFatChartFragment extends ChartFragment {
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected final void subscribeDateChanges() {
        ((WeightActivity) getSupportActivity()).registerDateProvider(
                DateField.BODYFAT_CHART_START_DATE, this);
        ((WeightActivity) getSupportActivity()).registerDateProvider(
                DateField.BODYFAT_CHART_END_DATE, this);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected final int getLayoutResId() {
        return R.layout.weight_bodyfatchart_fragment;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected final List buildChartPoints() {
        
        final List points = new ArrayList();
        
        final CcnfDatabase db = ((WeightActivity) getSupportActivity()).getDatabase();
        
        // Without a database the chart gets an empty list.
        if (db != null) {
            double bodyFatRate;
            for (final BodyProfile entry : (List<BodyProfile>) db.getBodyProfiles(startDate, endDate)) {
                bodyFatRate = entry.getBodyFatRate();
                // Rates of zero or below count as not recorded and give no point; for example,
                // profiles with 0.0, 21.5 and 22.0 give two points.
                if (bodyFatRate > 0.0) {
                    points.add(new com.evlaria.android.widget.chartview.e(entry.getDate().getTime(),
                            bodyFatRate));
                }
            }
        }
        
        return points;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected final double getChartLimit() {
        // A fixed value, independent of the data shown.
        return 26.0;
    }
    
}
