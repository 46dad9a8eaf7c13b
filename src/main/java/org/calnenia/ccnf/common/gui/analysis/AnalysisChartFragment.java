/*
 * Lets the user pick which nutrient value the combined chart plots, and draws the data the
 * activity loads for that choice. populateDisplayPropertySpinner fills the spinner with
 * DisplayProperty entries for the current edition, pro status and preferences, then restores the
 * saved index. Choosing an entry stores its position and asks the activity to reload the report,
 * or opens the shop for the PRO_VERSION entry. The activity hands results back through
 * onDataLoaded, but only while the fragment is registered as a listener between onResume and
 * onStop. onDataLoaded resets and sets up the axes, limit lines and legend, then sets the data or
 * clears the chart.
 */
package org.calnenia.ccnf.common.gui.analysis;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import app.analysis.ChartDataListener;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.CombinedData;

import java.util.List;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.billing.PurchaseSources;
import org.calnenia.ccnf.common.gui.util.NoDecimalPlaceValueFormatter;
import org.calnenia.ccnf.common.gui.util.SingleDecimalPlaceValueFormatter;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;
import org.calnenia.ccnf.common.logic.myday.DisplayProperty;

public class AnalysisChartFragment extends AbstractCalneNiaFragment implements ChartDataListener, AdapterView.OnItemSelectedListener {
	
	/**
	 * Assigned in onCreateView and used without a null check in onDataLoaded. This relies on the
	 * fragment lifecycle running onCreateView before onResume, where the fragment registers for
	 * data.
	 */
	private CombinedChart chart;

	private CheckBox displayNumbersCheckBox;
	
	/**
	 * Builds the spinner adapter and restores the last selection. It returns early if the activity
	 * is gone, and does nothing if the spinner view cannot be found.
	 */
	private void populateDisplayPropertySpinner() {
		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final ICcnfAppContext appContext = activity.getAppContext();
		final CcnfEdition edition = appContext.getEdition();
		final boolean isProVersion = appContext.isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
				FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);
		final CcnfPreferences preferences = appContext.getPreferences();
		// Initialises DisplayProperty from the carb-unit, salt and purine preferences on every
		// call, before the sorted list is requested.
		DisplayProperty.init(activity, preferences.isCarbUnitBase10(activity), preferences.isSalt(activity),
				preferences.isPurine(activity));
		final List<DisplayProperty> displayPropertys = DisplayProperty.getSortedList(edition, isProVersion,
				preferences.isOxalicAcidFeatureEnabled(activity));
		final int displayPropertyCount = displayPropertys.size();
		// The list is copied into an array because this ArrayAdapter constructor takes an array of
		// items.
		final DisplayProperty[] displayPropertyArray = new DisplayProperty[displayPropertyCount];
		displayPropertys.toArray(displayPropertyArray);
		final ArrayAdapter<DisplayProperty> spinnerArrayAdapter = new ArrayAdapter<DisplayProperty>(activity,
				android.R.layout.simple_spinner_item, displayPropertyArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final View fragmentView = getFragmentView();
		final Spinner displayPropertySpinner = fragmentView == null ? null : fragmentView.findViewById(R.id.displayPropertySpinner);
		if (displayPropertySpinner != null) {
			displayPropertySpinner.setAdapter(spinnerArrayAdapter);
			final int selectIndex = preferences.getAnalysisDisplayPropertySpinnerIndex(activity);
			// A stored index outside the current list is ignored and the spinner keeps its default
			// position. For example, index 12 with only 10 entries is skipped, which can happen
			// when the list gets shorter because pro status or the oxalic acid feature changes.
			if ((selectIndex >= 0) && (selectIndex < displayPropertyCount)) {
				displayPropertySpinner.setSelection(selectIndex);
			}
			displayPropertySpinner.setOnItemSelectedListener(this);
		}
	}

	private AnalysisActivity2 getAnalysisActivity() {
		return (AnalysisActivity2) getActivity();
	}

	@Override
	public void onDataLoaded(final CombinedData combinedData, final List limitLines, final boolean hasPieSlice) {
		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		
		// The checkbox is reloaded from the stored preference on every data delivery, not only
		// when the view is created.
		displayNumbersCheckBox.setChecked(activity.getAppContext().getPreferences().displayAnalysisValueNumbers(activity));

		final XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawAxisLine(true);
		xAxis.setDrawGridLines(true);
		
		if (hasPieSlice) {
			chart.getAxisLeft().setValueFormatter(new SingleDecimalPlaceValueFormatter());
		} else {
			chart.getAxisLeft().setValueFormatter(new NoDecimalPlaceValueFormatter());
		}
		// Resetting the minimum, maximum and limit lines first stops the raised maximum and the
		// lines from a previous selection carrying over into this one.
		chart.getAxisLeft().resetAxisMinValue();
		chart.getAxisLeft().resetAxisMaxValue();
		chart.getAxisLeft().removeAllLimitLines();
		
		if (hasPieSlice) {
			chart.getAxisRight().setValueFormatter(new SingleDecimalPlaceValueFormatter());
		} else {
			chart.getAxisRight().setValueFormatter(new NoDecimalPlaceValueFormatter());
		}
		chart.getAxisRight().resetAxisMinValue();
		chart.getAxisRight().resetAxisMaxValue();
		chart.getAxisRight().removeAllLimitLines();
		
		final Legend legend = chart.getLegend();
		legend.setTextColor(Color.BLACK);
		legend.setWordWrapEnabled(false);
		legend.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
		
		
		// Worked example: the data's YMax is 1800 and the limits are 2000 then 2500. The 2000
		// limit sets the maximum to 2020, then the 2500 limit sets it to 2525 on both axes. A
		// later limit of 1500 would change nothing, because it is not higher than the current
		// maximum.
		if ((combinedData.getYValCount() > 0) && (limitLines != null)) {
			// Raise the axis maximum so that limit lines above the data stay visible
			final AxisBase axisBase = chart.getAxisLeft();
			// The limit lines are drawn behind the bars and lines so they do not hide the data.
			axisBase.setDrawLimitLinesBehindData(true);
			float highestValue = combinedData.getYMax();
			for (final LimitLine nextLimitLine : (List<LimitLine>) limitLines) {
				axisBase.addLimitLine(nextLimitLine);
				final float limitValue = nextLimitLine.getLimit();
				if (limitValue > highestValue) {
					highestValue = limitValue;
					final float newMaxValue = limitValue * 1.01f;
					axisBase.setAxisMaxValue(newMaxValue);
					chart.getAxisRight().setAxisMaxValue(newMaxValue);
				}
			}
		}
		// Both axes always start at zero. This is set after the resets above, so it applies
		// whether or not any limit lines were added.
		chart.getAxisLeft().setAxisMinValue(0f);
		chart.getAxisRight().setAxisMinValue(0f);

		// With no Y values the chart is cleared, so the no-data text set in onCreateView is shown
		// instead of an empty grid.
		if (combinedData.getYValCount() == 0) {
			chart.clear();
		} else {
			chart.setData(combinedData);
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
		
		devLog(AnalysisChartFragment.class.getSimpleName(), "onCreateView");
		final View fragmentView = inflater.inflate(R.layout.analysis_chart_fragment, container, false);
		// The view must be stored before populateDisplayPropertySpinner runs, because that method
		// finds the spinner through getFragmentView.
		setFragmentView(fragmentView);
		
		this.chart = fragmentView.findViewById(R.id.chartView);
		this.displayNumbersCheckBox = fragmentView.findViewById(R.id.displayNumbersCheckbox);
		
		this.chart.setLogEnabled(false);
		this.chart.setDrawGridBackground(true);
		this.chart.setDrawBorders(true);
		this.chart.setBorderColor(Color.BLACK);
		this.chart.setBorderWidth(0.5f);

		// All touch, drag, zoom and highlight input is disabled, so the chart only displays
		// values.
		this.chart.setTouchEnabled(false);
		this.chart.setDragEnabled(false);
		this.chart.setScaleEnabled(false);
		this.chart.setHighlightPerDragEnabled(false);
		this.chart.setHighlightPerTapEnabled(false);
		this.chart.setPinchZoom(false);
		this.chart.setDoubleTapToZoomEnabled(false);
		this.chart.setHighlightPerDragEnabled(false);
		
		this.chart.setDescription("");
		this.chart.setNoDataText(getString(R.string.chart_no_data));
		
		populateDisplayPropertySpinner();
		
		return fragmentView;
	}

	@Override
	public void onItemSelected(final AdapterView parent, final View selectedItemView, final int position, final long id) {
		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity == null || activity.isFinishing() || getFragmentView() == null) {
			return;
		}
		final Spinner displayPropertySpinner = getFragmentView().findViewById(R.id.displayPropertySpinner);
		if (displayPropertySpinner != null) {
			final DisplayProperty displayProperty = (DisplayProperty) displayPropertySpinner.getSelectedItem();
			if (DisplayProperty.PRO_VERSION.equals(displayProperty)) {
				activity.pressedNavDrawerShopButton(PurchaseSources.ANALYSIS_CHART_SPINNER);
			} else {
				// The position is saved before the reload, so the same property is selected again
				// the next time the spinner is filled.
				activity.getAppContext().getPreferences().setAnalysisDisplayPropertySpinnerIndex(activity, position);
				activity.loadReport();
			}
		}
	}

	@Override
	public void onNothingSelected(final AdapterView parent) {
		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		activity.loadReport();
	}

	@Override
	public void onResume() {
		super.onResume();
		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity != null) {
			activity.addCombinedDataListener(this);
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
			activity.removeCombinedDataListener(this);
		}
		super.onStop();
	}
	
}
