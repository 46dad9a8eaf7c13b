/*
 * Shows how energy is split between fat, carbohydrate, protein and alcohol for the analysed
 * period. For the first three it also shows the target percentage from the user's energy
 * distribution preference. The activity delivers AnalysisDetails through onChartChanged while the
 * fragment is registered, between onResume and onStop. Percentages come from
 * MacroSplit.calculateSplit applied to the summary's fat, carb, protein and alcohol values. They
 * are written as one-decimal text and drawn in a four-slice pie chart. A snackbar warns when too
 * few days have data for the requested span, but the values are shown anyway.
 */
package org.calnenia.ccnf.common.gui.analysis;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import app.analysis.AnalysisDetails;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import datetime.NutritionLabelArranger;

import java.util.ArrayList;
import java.util.List;

import app.nutrition.MacroSplit;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices;
import org.calnenia.ccnf.common.io.data.StatisticsSummary;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyDistributionDefinition;

import app.dataload.DecimalUtils;

public class AnalysisEnergyDistributionFragment extends AbstractCalneNiaFragment implements 
		AnalysisActivity2.ChartListener {

	/**
	 * Formats the value with DecimalUtils.formatClamped to one decimal place and writes it into
	 * the view with that id. The view is used without a null check, so the id must exist in the
	 * inflated layout.
	 */
	private void setValueText(final int textViewId, final double value) {
		final String formatted = DecimalUtils.formatClamped(value, 1, false);
		final TextView view = findViewById(textViewId);
		view.setText(formatted);
	}
	
	private void setValueTexts(final int setValueTextId, final double setValue, 
			final int setTargetValueTextId, final double setTargetValue) {
		setValueText(setValueTextId, setValue);
		setValueText(setTargetValueTextId, setTargetValue);
	}
	
	private AnalysisActivity2 getAnalysisActivity() {
		return (AnalysisActivity2) getActivity();
	}
	
	// The longer the requested span, the more missing days are tolerated
	private boolean isSampleSizeSufficient(final int numberOfDaysShould, final int numberOfDaysIs) {
		if (numberOfDaysShould == numberOfDaysIs) {
			return true;
		}
		// Spans of fewer than six days require every day to have data. From six days on, the
		// number of missing days must stay below a threshold: 1 for 6–7 days, 2 for 8–19, 3 for
		// 20–31.
		if (numberOfDaysShould < 6) {
			return false;
		}
		final int dayDiff = numberOfDaysShould - numberOfDaysIs;
		if (numberOfDaysShould < 8) {
			return dayDiff < 2;
		}
		if (numberOfDaysShould < 20) {
			return dayDiff < 3;
		}
		if (numberOfDaysShould < 32) {
			return dayDiff < 4;
		}
		// For spans of 32 days or more the threshold grows with the span. For example, 60 days
		// gives 1 + 6 = 7, so up to 6 missing days are accepted, and 40 days gives 1 + 4 = 5.
		return dayDiff < (1 + (numberOfDaysShould / 10));
	}
	
	@Override
	public void onChartChanged(final AnalysisDetails details) {
		if (details == null) {
			return;
		}
		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		
		// Only a StatisticsSummary reports a day count. Any other summary is treated as covering
		// one day.
		final int actualDays = (details.getDaySummary() instanceof StatisticsSummary) ? 
				((StatisticsSummary) details.getDaySummary()).getDays() : 1;
		// Single-day requests never warn. For example, a request for 7 days with data on 5 has a
		// shortfall of 2, which is not below 2, so the warning is shown.
		if ((details.getNumberOfDaysShould() > 1) && 
				!isSampleSizeSufficient(details.getNumberOfDaysShould(), actualDays)) {
			final String stringPart1 = getString(R.string.daysummary_toast_notenoughdata1);
			final int daysShould = details.getNumberOfDaysShould();
			final String stringPart2 = getString(R.string.daysummary_toast_notenoughdata2);
			final Snackbar snackbar = Snackbar.with(activity).
					type(SnackbarType.MULTI_LINE).
					text(stringPart1 + ' ' + daysShould + ' ' + stringPart2).
					duration(Snackbar.SnackbarDuration.LENGTH_SHORT).
					animation(true);
			// The finishing state is checked again right before the snackbar is shown.
			if (!activity.isFinishing()) {
				SnackbarManager.show(snackbar, activity);
			}
		}
		
		final CcnfPreferences preferences = activity.getAppContext().getPreferences();
		final EnergyDistributionDefinition energyDistributionDef = preferences.getEnergyDistributionDefinition(activity);
		final MacroSplit.Split split = MacroSplit.calculateSplit(
				details.getDaySummary().getValue(DaySummaryValueIndices.INDEX_FAT), 
				details.getDaySummary().getValue(DaySummaryValueIndices.INDEX_CARB), 
				details.getDaySummary().getValue(DaySummaryValueIndices.INDEX_PROTEIN), 
				details.getDaySummary().getValue(DaySummaryValueIndices.INDEX_ALCOHOL));
		
		setValueTexts(R.id.distributionFatEditText, split.getFatPercent(), 
				R.id.distributionFatTargetEditText, energyDistributionDef.getFatPercentage());
		setValueTexts(R.id.distributionCarbEditText, split.getCarbPercent(), 
				R.id.distributionCarbTargetEditText, energyDistributionDef.getCarbPercentage());
		setValueTexts(R.id.distributionProteinEditText, split.getProteinPercent(), 
				R.id.distributionProteinTargetEditText, energyDistributionDef.getProteinPercentage());
		// Alcohol has no target value, so only its actual percentage is written.
		setValueText(R.id.distributionAlcoholEditText, split.getAlcoholPercent());
		
		final PieChart chart = findViewById(R.id.distributionChartView);
		if (chart != null) {
			chart.setUsePercentValues(false);
			chart.setDescription("");
			chart.setDrawHoleEnabled(false);
			chart.setDrawCenterText(false);
			chart.setRotationAngle(0f);
			chart.setRotationEnabled(true);

			// Clears any highlighted slice left from earlier data before the new data is set.
			chart.highlightValues(null);
			chart.getLegend().setTextColor(Color.TRANSPARENT);
			chart.getLegend().setEnabled(false);
			chart.setNoDataText(getString(R.string.chart_no_data));
			
			// The four labels are empty, the legend is hidden and the value text is transparent.
			// The pie therefore shows only coloured slices, and the numbers appear in the text
			// views.
			final List<String> xVals = new ArrayList<String>(4);
			for (int j = 0; j < 4; j++) {
				xVals.add("");
			}
			
			final List<Entry> yVals = new ArrayList<Entry>(4);
			// The x indices 0 to 3 line up with the four labels and with the order of the colour
			// resources below: fat, carbs, protein, alcohol.
			yVals.add(new Entry((float) split.getFatPercent(), 0));
			yVals.add(new Entry((float) split.getCarbPercent(), 1));
			yVals.add(new Entry((float) split.getProteinPercent(), 2));
			yVals.add(new Entry((float) split.getAlcoholPercent(), 3));
			
			final int colorsResIds[] = {
					R.color.energy_distribution_fat,
					R.color.energy_distribution_carbs,
					R.color.energy_distribution_protein,
					R.color.energy_distribution_alcohol
			};
			
			final PieDataSet pieChartDataSet = new PieDataSet(yVals, "");
			pieChartDataSet.setSliceSpace(0f);
			pieChartDataSet.setSelectionShift(0f);
			// This setColors overload takes colour resource ids and resolves them through the
			// given context.
			pieChartDataSet.setColors(colorsResIds, activity);
			
			final PieData chartData = new PieData(xVals, pieChartDataSet);
			chartData.setValueTextColor(Color.TRANSPARENT);
			
			chart.setData(chartData);
			chart.invalidate();
		}
	}
	
	@Override
	protected String getAdMobUnitId() {
		return null; //no ads here...
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final Activity activity = getAnalysisActivity();
		if (activity == null || activity.isFinishing()) {
			return null;
		}
		devLog(AnalysisEnergyDistributionFragment.class.getSimpleName(), "onCreateView");
		final View fragmentView = inflater.inflate(R.layout.analysis_energydistribution_fragment, container, false);
		setFragmentView(fragmentView);
		
		final TableLayout tableLayout = findViewById(R.id.valueSection);
		NutritionLabelArranger.getInstance().arrangeRows(tableLayout);
		
		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity != null) {
			activity.addChartListener(this);
		}
	}
	
	@Override
	protected boolean supportsAds() {
		return false;
	}

	@Override
	public void onStop() {
		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity != null) {
			activity.removeChartListener(this);
		}
		super.onStop();
	}
	
}
