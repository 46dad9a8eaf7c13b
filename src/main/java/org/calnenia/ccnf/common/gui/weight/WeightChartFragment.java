/*
 * Draws a line chart of one weight-diary value over the date range and time span held by the
 * hosting WeightActivity. onCreateView inflates the layout, sets up the chart, fills the value
 * spinner and registers this fragment with the activity. Resuming, data changes, a changed date
 * inside the range, a spinner choice and a unit-system preference change all lead to
 * onDatesChanged. onDatesChanged hands the range and chosen value to WeightChartCalculator, whose
 * callback posts the chart update to the main thread. The view fields and dateFormat are set in
 * onCreateView and used later, so that method must run before labels or chart are touched.
 */
package org.calnenia.ccnf.common.gui.weight;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateFormatUtil;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.billing.PurchaseSources;
import org.calnenia.ccnf.common.gui.util.SingleDecimalPlaceValueFormatter;
import org.calnenia.ccnf.common.gui.util.ThreeDecimalPlacesValueFormatter;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;
import org.calnenia.ccnf.common.logic.weight.WeightDisplayProperty;

import app.weightchart.LineChartCallback;
import app.weightchart.WeightChartCalculator;
import app.weightchart.WeightDataListener;

/**
 * Acts as date provider, data listener and preference listener for its WeightActivity, which it
 * reaches through getActivity. Nearly every entry point returns early when that activity is null
 * or finishing.
 */
public class WeightChartFragment extends AbstractCalneNiaFragment
        implements OnWeightDateSetListener, WeightDataListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The label views, chart and checkbox are found in onCreateView and written only by
     * updateChart.
     */
    private TextView startDateView;
    private TextView endDateView;
    private LineChart chart;

    private CheckBox displayNumbersCheckBox;

    /**
     * Created in onCreateView. The two date-text methods dereference it, so they must not run
     * before the view exists.
     */
    private ShortDateWithDayOfWeekFormat dateFormat;

    /**
     * No ad unit id is supplied, and supportsAds below returns false as well.
     */
    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    /**
     * Builds the spinner adapter from the property list for the current pro status, then restores
     * the saved selection. It reads the spinner through getFragmentView, so it only works after
     * setFragmentView has stored the root view.
     */
    private void initDisplayPropertySpinner() {
        final WeightActivity act = this.getWeightActivity();
        if (act == null || act.isFinishing()) {
            return;
        }
        final boolean isProVersion = ((ICcnfAppContext) act.getAppContext())
                .isProVersion(act, FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                        FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);
        WeightDisplayProperty.init(act);
        final List<WeightDisplayProperty> displayPropertyList = WeightDisplayProperty.getSortedList(isProVersion);
        final int displayPropertyCount = displayPropertyList.size();
        final ArrayAdapter<WeightDisplayProperty> spinnerArrayAdapter = new ArrayAdapter<>(act,
                android.R.layout.simple_spinner_item, displayPropertyList.toArray(new WeightDisplayProperty[displayPropertyCount]));
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final View rootView = this.getFragmentView();
        if (rootView != null) {
            final Spinner spinner = rootView.findViewById(R.id.displayPropertySpinner);
            if (spinner != null) {
                spinner.setAdapter(spinnerArrayAdapter);
                final int weightDisplayPropertySpinnerIndex = act.getAppContext().getPreferences()
                        .getWeightDiaryDisplayPropertySpinnerIndex(act);
                // A saved index outside the current list is ignored and the spinner keeps its
                // first entry. For example, a stored 5 with only 4 entries is dropped. This can
                // happen because the list length depends on the pro status.
                if (weightDisplayPropertySpinnerIndex >= 0 && weightDisplayPropertySpinnerIndex < displayPropertyCount) {
                    spinner.setSelection(weightDisplayPropertySpinnerIndex);
                }
            }
        }
    }

    /**
     * Returns null while the fragment is detached, which is why every caller checks for null. A
     * host that is not a WeightActivity makes the cast throw.
     */
    private WeightActivity getWeightActivity() {
        return ((WeightActivity) getActivity());
    }

    /**
     * Reached through the data listener added in onCreateView. Any data change redraws the whole
     * current range.
     */
    @Override
    public void onDataChanged() {
        final WeightActivity weightActivity = getWeightActivity();
        if (weightActivity == null || weightActivity.isFinishing()) {
            return;
        }
        onDatesChanged();
    }

    /**
     * For a month span the label is the long month name in the format locale, then a space and the
     * year. For a year span it is the year alone. Every other span uses the short date format on
     * the end date.
     */
    public String getEndDateText() {
        final WeightActivity act = this.getWeightActivity();
        if (act == null || act.isFinishing()) {
            return "";
        }
        if (WeightTimeSpans.CALENDAR_MONTH.equals(act.getTimeSpan())) {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(act.getEndDate().toDate());
            return cal.getDisplayName(Calendar.MONTH, Calendar.LONG, LocaleUtil.getDefault(LocaleUtil.Category.FORMAT)) + ' ' + cal.get(Calendar.YEAR);
        } else if (WeightTimeSpans.CALENDAR_YEAR.equals(act.getTimeSpan())) {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(act.getEndDate().toDate());
            return String.valueOf(cal.get(Calendar.YEAR));
        } else {
            return dateFormat.format(act.getEndDate().toDate(), false);
        }
    }

    /**
     * Redraws only when the changed date lies in the inclusive range, so a date equal to the start
     * or end date still counts. Dates outside the range leave the chart as it is.
     */
    @Override
    public void onDateChanged(final Date newDate) {
        final WeightActivity weightActivity = getWeightActivity();
        if (weightActivity == null || weightActivity.isFinishing()) {
            return;
        }
        final DateNoTime selectedDate = new DateNoTime(newDate);
        final DateNoTime startDate = weightActivity.getStartDate();
        final DateNoTime endDate = weightActivity.getEndDate();
        if ((startDate.before(selectedDate) || startDate.equals(selectedDate)) && (endDate.after(selectedDate) || endDate.equals(selectedDate))) {
            onDatesChanged();
        }
    }

    /**
     * DateFormatUtil picks the date pattern from the length between start and end date. A quarter
     * span adds the quarter label and number in front.
     */
    public String getStartDateText() {
        final WeightActivity act = this.getWeightActivity();
        if (act == null || act.isFinishing()) {
            return "";
        }
        final Calendar cal = Calendar.getInstance();
        cal.setTime(act.getStartDate().toDate());
        final DateFormatUtil.DateValueFormat dateValueFormat = DateFormatUtil.getDateValueFormatForTimeSpanAndStartDate(act.getStartDate().toDate(),
                act.getEndDate().toDate());
        final String ret = DateFormatUtil.formatDate(dateFormat, dateValueFormat, DateFormatUtil.getDateFormatOrder(act), cal, false, false);
        if (WeightTimeSpans.CALENDAR_QUARTER_YEAR.equals(act.getTimeSpan())) {
            // Calendar months run from 0 to 11, so month 7 gives 7 / 3 + 1 = 3, the third quarter.
            final int quarterNumber = cal.get(Calendar.MONTH) / 3 + 1;
            return this.getString(R.string.weight_tab2_quarter) + quarterNumber + ", " + ret;
        }
        return ret;
    }

    /**
     * Falls back to WEIGHT when the spinner is missing. It also falls back when the PRO_VERSION
     * entry is selected, because that entry opens the shop instead of naming a value to chart.
     */
    public WeightDisplayProperty getSelectedDisplayProperty() {
        final Spinner spinner = (Spinner) this.findViewById(R.id.displayPropertySpinner);
        if (spinner == null) {
            return WeightDisplayProperty.WEIGHT;
        }
        final WeightDisplayProperty ret;
        final WeightDisplayProperty selectedDisplayProperty = (WeightDisplayProperty) spinner.getSelectedItem();
        if (WeightDisplayProperty.PRO_VERSION.equals(selectedDisplayProperty)) {
            ret = WeightDisplayProperty.WEIGHT;
        } else {
            ret = selectedDisplayProperty;
        }
        return ret;
    }

    /**
     * Returns no view when the activity is gone. The listeners registered here are how the
     * activity later reaches getDate, onDatesChanged and onDataChanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final WeightActivity act = this.getWeightActivity();
        if (act == null || act.isFinishing()) {
            return null;
        }
        this.devLog("WeightChartFragment", "onCreateView");
        act.registerListener(ListenerContext.WEIGHT_CHART_START_DATE, this);
        act.registerListener(ListenerContext.WEIGHT_CHART_END_DATE, this);
        act.registerListener(ListenerContext.WEIGHT_DISPLAY_WEIGHT_VALUE_NUMBERS, this);
        act.addDataListener(this);
        // Captured here so the spinner listener below can store the chosen index.
        final CcnfPreferences prefs = act.getAppContext().getPreferences();

        dateFormat = new ShortDateWithDayOfWeekFormat(act);

        final View rootView = inflater.inflate(R.layout.weight_chart_fragment, container, false);
        this.setFragmentView(rootView);
        startDateView = rootView.findViewById(R.id.startDateButton);

        endDateView = rootView.findViewById(R.id.endDateButton);
        chart = rootView.findViewById(R.id.chartView);
        displayNumbersCheckBox = rootView.findViewById(R.id.displayNumbersCheckbox);

        // The chart is display-only: touch, dragging, scaling, highlighting and every zoom gesture
        // are switched off.
        chart.setLogEnabled(false);
        chart.setDrawGridBackground(true);
        chart.setDrawBorders(true);
        chart.setBorderColor(Color.BLACK);
        chart.setBorderWidth(0.5f);
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setHighlightPerDragEnabled(false);
        chart.setHighlightPerTapEnabled(false);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setHighlightPerDragEnabled(false);
        chart.setDescription("");
        // This text is what the chart shows after updateChart calls clear for an empty data set.
        chart.setNoDataText(this.getString(R.string.chart_no_data));

        // Must follow setFragmentView, since the spinner setup looks the spinner up through the
        // stored root view.
        initDisplayPropertySpinner();

        final Spinner spinner = (Spinner) rootView.findViewById(R.id.displayPropertySpinner);
        if (spinner != null) {
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    final WeightActivity weightActivity = getWeightActivity();
                    if (weightActivity == null || weightActivity.isFinishing()) {
                        return;
                    }
                    final Spinner innerSpinner = (Spinner) rootView.findViewById(R.id.displayPropertySpinner);
                    if (innerSpinner != null) {

                        final WeightDisplayProperty selectedDisplayProperty = (WeightDisplayProperty) innerSpinner.getSelectedItem();
                        // Choosing the pro entry opens the shop and returns. No index is saved and
                        // no chart is loaded, so the stored choice stays the last real property.
                        if (WeightDisplayProperty.PRO_VERSION.equals(selectedDisplayProperty)) {
                            weightActivity.pressedNavDrawerShopButton(PurchaseSources.WEIGHT_DIARY_CHART_SPINNER);
                            return;
                        }
                        // The saved position is an index into the current sorted list, and
                        // initDisplayPropertySpinner restores it only after a range check.
                        prefs.setWeightDiaryDisplayPropertySpinnerIndex(weightActivity, position);
                        onDatesChanged();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // With no selection, getSelectedDisplayProperty falls back to WEIGHT, or to
                    // whatever the spinner still reports, and the chart is loaded for that.
                    final Activity finalAct = getWeightActivity();
                    if (finalAct == null || finalAct.isFinishing()) {
                        return;
                    }
                    onDatesChanged();
                }
            });
        }

        return rootView;
    }

    /**
     * Removes the data listener added in onCreateView. This still runs when the activity is
     * finishing, as long as it is attached.
     */
    @Override
    public void onDestroy() {
        final WeightActivity weightActivity = getWeightActivity();
        if (weightActivity != null) {
            weightActivity.removeDataListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        final WeightActivity weightActivity = getWeightActivity();
        if (weightActivity == null || weightActivity.isFinishing()) {
            return;
        }
        // Paired with the unregister call in onStop.
        weightActivity.getAppContext().getPreferences().registerOnSharedPreferenceChangeListener(weightActivity, this);
        // Redraws on every resume so that changes made while the fragment was not showing appear.
        onDatesChanged();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final Activity act = getWeightActivity();
        if (act == null || act.isFinishing()) {
            return;
        }
        // Only the unit-system key and a null key trigger a redraw. Android sends a null key when
        // preferences are cleared. Every other key is ignored.
        if (key == null || "unitsystem2".equals(key)) {
            onDatesChanged();
        }
    }

    @Override
    public void onStop() {
        final WeightActivity act = this.getWeightActivity();
        if (act != null) {
            act.getAppContext().getPreferences().unregisterOnSharedPreferenceChangeListener(act, this);
        }
        super.onStop();
    }

    @Override
    protected boolean supportsAds() {
        return false;
    }

    /**
     * The start date is returned only for the start-date context. Any other context, the end-date
     * one included, gets the end date.
     */
    @Override
    public DateNoTime getDate(final ListenerContext listenerContext) {
        final WeightActivity weightActivity = getWeightActivity();
        if (weightActivity == null || weightActivity.isFinishing()) {
            return new DateNoTime();
        }
        if (ListenerContext.WEIGHT_CHART_START_DATE.equals(listenerContext)) {
            return weightActivity.getStartDate();
        }
        return weightActivity.getEndDate();
    }

    /**
     * Sets button and label visibility and picks the axis number format on the calling thread,
     * then starts an asynchronous load. The chart itself is changed only in the callback.
     */
    @Override
    @SuppressWarnings("synthetic-access")
    public void onDatesChanged() {
        final WeightActivity weightActivity = getWeightActivity();
        if (weightActivity == null || weightActivity.isFinishing()) {
            return;
        }
        final View fragView = this.getFragmentView();
        if (fragView == null) {
            return;
        }
        final WeightTimeSpans timeSpan = weightActivity.getTimeSpan();
        final boolean allValues = WeightTimeSpans.ALL_VALUES.equals(timeSpan);
        // The all-values span has no earlier or later period to step to, so both step buttons are
        // hidden.
        fragView.findViewById(R.id.prevDateButton).setVisibility(allValues ? View.GONE : View.VISIBLE);
        fragView.findViewById(R.id.nextDateButton).setVisibility(allValues ? View.GONE : View.VISIBLE);
        // Month and year spans are shown by the end date label alone
        final boolean singleDate = WeightTimeSpans.CALENDAR_MONTH.equals(timeSpan) || WeightTimeSpans.CALENDAR_YEAR.equals(timeSpan);
        fragView.findViewById(R.id.startDateButton).setVisibility(singleDate ? View.GONE : View.VISIBLE);
        fragView.findViewById(R.id.dateHyphenTextView).setVisibility(singleDate ? View.GONE : View.VISIBLE);
        final boolean singleDecimal;
        final WeightDisplayProperty selectedDisplayProperty = getSelectedDisplayProperty();
        // WHR and WHTR get three decimal places on the axes, and every other property gets one.
        if (WeightDisplayProperty.WHR.equals(selectedDisplayProperty) || WeightDisplayProperty.WHTR.equals(selectedDisplayProperty)) {
            singleDecimal = false;
        } else {
            singleDecimal = true;
        }
        final LineChartCallback callback = new LineChartCallback() {
            @Override
            public void onChartDataLoaded(LineData data, List<? extends LimitLine> limitLines, EventDietAssistant dietAssistant) {
                // The load may finish after the activity has started finishing. In that case
                // nothing is posted.
                if (weightActivity.isFinishing()) {
                    return;
                }
                // Chart views must be updated on the UI thread
                new Handler(Looper.getMainLooper()).post(() -> {
                    updateChart(weightActivity, singleDate, singleDecimal, limitLines, data);
                });
            }

            @Override
            public void onFailure(IDataAccessError dataAccessError) {
                // Errors go to the activity. The chart and labels keep their previous contents.
                weightActivity.handleDataAccessError(dataAccessError);
            }

            @Override
            public void onCancelled() {

            }

            // Runs on the main thread. It checks again for a finishing activity because the post
            // may run later than the load ended.
            private void updateChart(WeightActivity weightActivity, final boolean singleDate, final boolean singleDecimal,
                                     List<? extends LimitLine> limitLines, LineData data) {
                if (weightActivity.isFinishing()) {
                    return;
                }
                // For month and year spans the start label is blanked, matching the hidden start
                // button.
                if (singleDate) {
                    startDateView.setText("");
                } else {
                    startDateView.setText(getStartDateText());
                }
                endDateView.setText(getEndDateText());
                // The checkbox is only synced from the stored preference here.
                displayNumbersCheckBox.setChecked(weightActivity.getAppContext().getPreferences().displayWeightValueNumbers(weightActivity));

                final XAxis x = chart.getXAxis();
                x.setPosition(XAxis.XAxisPosition.BOTTOM);
                x.setDrawAxisLine(true);
                x.setDrawGridLines(true);

                YAxis yLeft = chart.getAxisLeft();
                yLeft.setValueFormatter(singleDecimal ? new SingleDecimalPlaceValueFormatter() : new ThreeDecimalPlacesValueFormatter());
                // Both axes drop earlier bounds and limit lines on every update, so values from a
                // previous property or range do not carry over into this one.
                yLeft.resetAxisMinValue();
                yLeft.resetAxisMaxValue();
                yLeft.removeAllLimitLines();
                YAxis yRight = chart.getAxisRight();
                yRight.setValueFormatter(singleDecimal ? new SingleDecimalPlaceValueFormatter() : new ThreeDecimalPlacesValueFormatter());
                yRight.resetAxisMinValue();
                yRight.resetAxisMaxValue();
                yRight.removeAllLimitLines();

                Legend legend = chart.getLegend();
                legend.setTextColor(Color.TRANSPARENT);
                legend.setEnabled(false);

                if (limitLines != null) {
                    yLeft.setDrawLimitLinesBehindData(true);
                    float minBound = data.getYMin();
                    float maxBound = data.getYMax();
                    for (LimitLine limitLine : limitLines) {
                        // Limit lines are drawn on the left axis only. The right axis receives
                        // only the bounds.
                        yLeft.addLimitLine(limitLine);
                        float limit = limitLine.getLimit();
                        // The lowest limit line below the lowest data value lowers both axes to 1% under
                        // the line so it stays visible. For example, a limit of 60 gives an axis
                        // minimum of 59.4. The right axis gets the same bound so its labels match
                        // the left.
                        if (limit < minBound) {
                            minBound = limit;
                            yLeft.setAxisMinValue(0.99f * limit);
                            yRight.setAxisMinValue(0.99f * limit);
                        }
                        // The highest limit line above the highest data value raises both axes to 1% over
                        // it. For example, a limit of 80 gives an axis maximum of 80.8.
                        if (limit > maxBound) {
                            maxBound = limit;
                            yLeft.setAxisMaxValue(1.01f * limit);
                            yRight.setAxisMaxValue(1.01f * limit);
                        }
                    }
                }

                // An empty data set clears the chart so the no-data text appears instead of an
                // empty plot.
                if (data.getYValCount() == 0) {
                    chart.clear();
                } else {
                    chart.setData(data);
                    chart.invalidate();
                }
            }
        };
        // Loading runs through the callback above. The chart and date labels change only when
        // onChartDataLoaded delivers data.
        new WeightChartCalculator().loadChart(callback, weightActivity, selectedDisplayProperty, weightActivity.getStartDate(), weightActivity.getEndDate());
    }
}
