/*
 * Plots the body weights of the stored body profiles between the start and end dates in the user's
 * preferred unit. It registers with WeightActivity as date provider for the weight chart's two
 * date fields. The unit is picked from the preferences each time the view is created. Both the
 * weights and the chart limit are converted into it from kilograms.
 */
package org.calnenia.ccnf.app.gui.weight;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.calc.conversion.UnitConverter;
import org.calnenia.ccnf.app.io.data.BodyProfile;
import org.calnenia.ccnf.app.io.data.WeightUnit;
import org.calnenia.ccnf.app.io.database.CcnfDatabase;
import org.calnenia.ccnf.app.io.prefs.Preferences;
import org.calnenia.ccnf.app.io.prefs.UnitSystem;
import org.holoeverywhere.LayoutInflater;

/**
 * The fragment for the weight chart view.
 * 
 */
public class WeightChartFragment extends ChartFragment {
    
    /** The weight unit. */
    private WeightUnit weightUnit;
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected final void subscribeDateChanges() {
        ((WeightActivity) getSupportActivity()).registerDateProvider(
                DateField.WEIGHT_CHART_START_DATE, this);
        ((WeightActivity) getSupportActivity()).registerDateProvider(
                DateField.WEIGHT_CHART_END_DATE, this);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected final int getLayoutResId() {
        return R.layout.weight_weightchart_fragment;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        
        final UnitSystem unitSystem = Preferences.getUnitSystem(getSupportActivity());
        // Only METRIC gives kilograms; any other unit system, null included, gives pounds.
        weightUnit = (UnitSystem.METRIC.equals(unitSystem) ? WeightUnit.KILOGRAM : WeightUnit.POUND);
        
        // The unit is set before super.onCreateView runs, so anything the base class does while
        // creating the view already sees it.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected final List buildChartPoints() {
        
        final List points = new ArrayList();
        
        final CcnfDatabase db = ((WeightActivity) getSupportActivity()).getDatabase();
        
        if (db != null) {
            double weight;
            for (final BodyProfile entry : (List<BodyProfile>) db.getBodyProfiles(startDate, endDate)) {
                weight = entry.getWeight();
                // Weights are stored in kilograms; a zero weight is still plotted and only
                // negative values are left out.
                if (weight >= 0.0) {
                    weight = UnitConverter.convertWeight(weight, WeightUnit.KILOGRAM, weightUnit);
                    points.add(new com.evlaria.android.widget.chartview.e(entry.getDate().getTime(), weight));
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
        // Seventy kilograms expressed in the chosen unit, so the limit marks the same mass whether
        // the chart shows kilograms or pounds.
        return UnitConverter.convertWeight(70.0, WeightUnit.KILOGRAM, weightUnit);
    }
    
}
