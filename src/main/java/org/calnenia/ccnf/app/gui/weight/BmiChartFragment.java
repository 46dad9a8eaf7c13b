/*
 * Plots the body mass index values of the stored body profiles between the start and end dates. It
 * registers with WeightActivity as date provider for the BMI chart's two date fields. Profiles
 * that have no stored BMI get one calculated on the fly, and those are then passed together to a
 * BmiUpdateTask.
 */
package org.calnenia.ccnf.app.gui.weight;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.io.data.BodyProfile;
import org.calnenia.ccnf.app.io.database.CcnfDatabase;

/**
 * The fragment for the Body Mass Index (BMI) chart view.
 * 
 */
public class BmiChartFragment extends ChartFragment {
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected final void subscribeDateChanges() {
        ((WeightActivity) getSupportActivity()).registerDateProvider(
                DateField.BMI_CHART_START_DATE, this);
        ((WeightActivity) getSupportActivity()).registerDateProvider(
                DateField.BMI_CHART_END_DATE, this);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected final int getLayoutResId() {
        return R.layout.weight_bmichart_fragment;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected final List buildChartPoints() {
        
        final List missingBmis = new ArrayList();
        final List points = new ArrayList();
        
        final CcnfDatabase db = ((WeightActivity) getSupportActivity()).getDatabase();
        
        // Without a database the chart gets an empty list and no update task starts.
        if (db != null) {
            double bmi;
            for (final BodyProfile entry : (List<BodyProfile>) db.getBodyProfiles(startDate, endDate)) {
                bmi = entry.getBmi();
                // calculateBmi runs only when the stored BMI is zero or below; for example, with a
                // stored 0.0 and a successful calculation the new value is re-read, plotted and
                // queued for the update, while a failed one keeps 0.0 and the entry is skipped.
                if ((bmi <= 0.0) && entry.calculateBmi((WeightActivity) getSupportActivity())) {
                    bmi = entry.getBmi();
                    missingBmis.add(entry);
                }
                if (bmi > 0.0) {
                    points.add(new com.evlaria.android.widget.chartview.e(entry.getDate().getTime(), bmi));
                }
            }
        }
        
        // The task starts only if something was recalculated, and it receives the entries as an
        // array.
        if (!missingBmis.isEmpty()) {
            final BodyProfile[] missingBmiArray = new BodyProfile[missingBmis.size()];
            missingBmis.toArray(missingBmiArray);
            new BmiUpdateTask(this).execute(missingBmiArray);
        }
        
        return points;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected final double getChartLimit() {
        // A fixed value, the same for every profile and date range.
        return 23.0;
    }
    
}
