/*
 * Draws a line chart of one chosen daily value for the period held in the activity-scoped view
 * model, with a spinner to pick the value and two text buttons that show the period's start and
 * end. Every redraw goes through loadChartData. It runs on spinner selection, on view-model
 * refresh events, on time span, start date and end date changes, on resume, and on the
 * numbers-preference change. loadChartData sets which buttons are visible, then asks the view
 * model for data with a DataLoadCallback. The callback posts updateChart to the main thread, which
 * fills the texts, axes, limit lines and data of the lateinit views set up in onCreateView.
 */
package org.calnenia.ccnf.common.gui.dailyvalues

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.LineData
import java.util.Calendar
import org.calnenia.android.common.util.DateFormatUtil
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.LocaleUtil
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.gui.prefs.dailyvalueconfiglist.DailyValueConfigListActivity
import org.calnenia.ccnf.common.gui.util.SingleDecimalPlaceValueFormatter
import org.calnenia.ccnf.common.gui.weight.WeightTimeSpans
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import app.ui.DailyValuesViewModelFactory
import androidx.core.view.MenuProvider
import org.calnenia.android.common.app.AbstractCalneNiaFragment

/**
 * A Fragment instance showing the daily value chart.
 */
class DailyValueChartFragment : AbstractCalneNiaFragment(),
                                SharedPreferences.OnSharedPreferenceChangeListener,
                                MenuProvider {

    /**
     * Assigned in onCreateView. updateChart sets its text to startDateText, or clears it when the
     * start date is hidden.
     */
    private lateinit var startDateButton: TextView

    private lateinit var endDateButton: TextView

    /**
     * Interaction and styling are set once in onCreateView. Axis bounds, limit lines and data are
     * reset on every updateChart.
     */
    private lateinit var chartView: LineChart

    /**
     * Only ever written from the preference in updateChart. The fragment never reads its state
     * back.
     */
    private lateinit var checkbox: CheckBox

    /**
     * Created in onCreateView. startDateText and endDateText use it, so they throw if called
     * before onCreateView has run.
     */
    private lateinit var dateFormat: ShortDateWithDayOfWeekFormat

    /**
     * Scoped to the activity, so it is shared with other fragments of the same activity. The
     * factory is only built on first access, which then needs dailyValueActivity to be non-null.
     */
    private val viewModel: DailyValueListViewModel by activityViewModels { createViewModelFactory() }

    override fun supportsAds(): Boolean = false

    override fun getAdMobUnitId(): Nothing? = null

    /**
     * Throws NullPointerException if the fragment is not attached when the view model is first
     * read. The factory gets an empty Bundle and the host activity's application and preferences.
     */
    private fun createViewModelFactory(): ViewModelProvider.Factory {
        val activity = dailyValueActivity!!
        return DailyValuesViewModelFactory(
            activity,
            Bundle(),
            activity.application,
            activity.appContext.preferences,
        )
    }

    /**
     * Null while detached. If the host is some other activity type, the cast throws
     * ClassCastException instead.
     */
    private val dailyValueActivity: DailyValueListActivity? get() = activity as DailyValueListActivity?

    private fun populateDisplaySpinner() {
        // Fills the spinner with the view model's value names and restores the stored index. An
        // out-of-range index, such as 4 with only 3 names, is ignored, and the spinner keeps the
        // selection its adapter gives it.
        dailyValueActivity.takeIf { it != null && !it.isFinishing }?.let { activity ->
            val values = viewModel.dailyValueNames.toTypedArray()
            val spinAdapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, values)
            spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            fragmentView?.let { view ->
                view.findViewById<Spinner?>(R.id.displayPropertySpinner)?.let { spinner ->
                    spinner.adapter = spinAdapter
                    val index = activity.appContext.preferences.getDailyValueDisplayPropertySpinnerIndex(activity)
                    if (index in values.indices) {
                        spinner.setSelection(index)
                    }
                }
            }
        }
    }

    /**
     * Falls back to 0 only when the spinner view is not found. With an empty adapter,
     * selectedItemPosition is AdapterView.INVALID_POSITION (-1), and that value is passed on.
     */
    private val selectedDisplayIndex: Int get() = (findViewById(R.id.displayPropertySpinner) as Spinner?)?.selectedItemPosition ?: 0

    private fun loadChartData() {
        dailyValueActivity.takeIf { it != null && !it.isFinishing }?.let { activity ->
            fragmentView?.let { view ->
                val selectedTimeSpan: WeightTimeSpans? = viewModel.timeSpan.value
                // ALL_VALUES has no earlier or later period to step to, so the arrows are hidden.
                // A null time span counts as pressable.
                val pressablePeriod: Boolean = WeightTimeSpans.ALL_VALUES != selectedTimeSpan
                view.findViewById<View>(R.id.prevDateButton).visibility = if (pressablePeriod) View.VISIBLE else DailyValueChartFragment.Companion.hiddenVisibility
                view.findViewById<View>(R.id.nextDateButton).visibility = if (pressablePeriod) View.VISIBLE else DailyValueChartFragment.Companion.hiddenVisibility
                // For calendar month and year, endDateText alone names the whole period, so the
                // start button and the hyphen are removed.
                val hideStartDateButton: Boolean = (WeightTimeSpans.CALENDAR_MONTH == selectedTimeSpan) || (WeightTimeSpans.CALENDAR_YEAR == selectedTimeSpan)
                view.findViewById<View>(R.id.startDateButton).visibility = if (hideStartDateButton) DailyValueChartFragment.Companion.hiddenVisibility else View.VISIBLE
                view.findViewById<View>(R.id.dateHyphenTextView).visibility = if (hideStartDateButton) DailyValueChartFragment.Companion.hiddenVisibility else View.VISIBLE
                // The callback carries hideStartDateButton so that updateChart blanks the start
                // text in the same cases where the button was hidden here.
                viewModel.requestDailyValues(DailyValueChartFragment.DataLoadCallback(activity, hideStartDateButton, this), activity, selectedDisplayIndex)
            }
        }
    }

    val startDateText: String
        get() {
            dailyValueActivity.takeIf { it != null && !it.isFinishing }?.let { activity ->
                val startDate = viewModel.startDate.value ?: DateNoTime()
                val endDate = viewModel.endDate.value ?: DateNoTime()
                val calendar = Calendar.getInstance()
                calendar.time = startDate.toDate()
                // The format depends on both dates, so the start text can show more or less detail
                // depending on how long the period is.
                val startDateFormat = DateFormatUtil.getDateValueFormatForTimeSpanAndStartDate(startDate.toDate(), endDate.toDate())
                val startDateString = DateFormatUtil.formatDate(dateFormat, startDateFormat, DateFormatUtil.getDateFormatOrder(activity), calendar, false, false)
                return if (WeightTimeSpans.CALENDAR_QUARTER_YEAR != viewModel.timeSpan.value) {
                    startDateString
                } else {
                    // Calendar months are zero-based. For example, month index 7 gives 7 / 3 + 1 =
                    // 3, so a quarter label with 3 is put before the date.
                    val quarter = calendar[Calendar.MONTH] / 3 + 1
                    getString(R.string.weight_tab2_quarter) + quarter + ", " + startDateString
                }
            }
            // Reached only when the activity is gone or finishing.
            return ""
        }

    val endDateText: String
        get() {
            dailyValueActivity.takeIf { it != null && !it.isFinishing }?.let { activity ->
                val endDate = viewModel.endDate.value ?: DateNoTime()
                when (viewModel.timeSpan.value) {
                    WeightTimeSpans.CALENDAR_MONTH -> {
                        val calendar = Calendar.getInstance()
                        calendar.time = endDate.toDate()
                        // Month name in the default formatting locale followed by the four-digit
                        // year, taken from the end date.
                        return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, LocaleUtil.getDefault(LocaleUtil.Category.FORMAT)) + " " + calendar[Calendar.YEAR]
                    }
                    WeightTimeSpans.CALENDAR_YEAR -> {
                        val calendar = Calendar.getInstance()
                        calendar.time = endDate.toDate()
                        // Only the year is shown. Concatenating with "" turns the Int into a
                        // String.
                        return "" + calendar[Calendar.YEAR]
                    }
                    else -> return dateFormat.format(endDate.toDate(), false)
                }
            }
            return ""
        }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        // Clearing first stops items from being added twice when the menu is created again.
        menu.clear()
        menuInflater.inflate(R.menu.daily_value_list, menu)
    }

    /** {@inheritDoc}  */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        // Returns true for each of the four handled items. Returns false when detached, finishing,
        // or for any other item id.
        dailyValueActivity.takeIf { it != null && !it.isFinishing }?.let { activity ->
            when (menuItem.itemId) {
                R.id.addButton -> {
                    devLog("DailyValueChartFragment", "pressed add button")
                    // Opens the entry editor through the activity's result launcher and dismisses
                    // any visible snackbar.
                    activity.addOrEditDailyValueResult.launch(
                        Intent(activity, DailyValuesEditEntryActivity::class.java)
                    )
                    activity.cancelSnackbar()
                    return true
                }

                R.id.exportButton -> {
                    viewModel.onDailyValueClicked(activity, selectedDisplayIndex)
                    return true
                }

                R.id.syncButton -> {
                    // An IllegalArgumentException from sync is only logged. The item still counts
                    // as handled.
                    try {
                        activity.pressedSyncButton()
                    } catch (e: IllegalArgumentException) {
                        Log.e("DailyValueChartFragment", "Exception while synchronizing", e)
                    }
                    return true
                }

                R.id.prefsButton -> {
                    activity.prefsResult.launch(
                        Intent(activity, DailyValueConfigListActivity::class.java)
                    )
                    activity.cancelSnackbar()
                    return true
                }
            }
        }
        return false
    }

    /** {@inheritDoc}  */
    override fun onPrepareMenu(menu: Menu) {
        // Every item is hidden while the navigation drawer is open. Add also needs at least one
        // value config, sync is only offered in the WORLD edition, and export is never shown.
        dailyValueActivity.takeIf { it != null && !it.isFinishing }?.let { activity ->
            val drawerOpen = activity.isNavDrawerOpen()
            val noEntries = viewModel.dailyValueConfigs.isEmpty()
            val isWorld = CcnfEdition.WORLD == activity.appContext.edition
            menu.findItem(R.id.addButton)?.isVisible = !drawerOpen && !noEntries
            menu.findItem(R.id.exportButton)?.isVisible = false
            menu.findItem(R.id.syncButton)?.isVisible = !drawerOpen && isWorld
            menu.findItem(R.id.prefsButton)?.isVisible = !drawerOpen
            // The super call runs only inside the activity check, so it is skipped when detached.
            super<MenuProvider>.onPrepareMenu(menu)
        }
    }

    /** {@inheritDoc}  */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = dailyValueActivity
        // When this returns null, none of the lateinit views or dateFormat are assigned, and any
        // later updateChart or date-text call would throw.
        if (activity == null || activity.isFinishing) {
            return null
        }
        devLog("DailyValueChartFragment", "onCreateView")
        val prefs: CcnfPreferences = activity.appContext.preferences
        dateFormat = ShortDateWithDayOfWeekFormat(activity)
        val view = inflater.inflate(R.layout.daily_value_chart_fragment, container, false)
        // Kept so that populateDisplaySpinner and loadChartData can find views through
        // fragmentView.
        fragmentView = view
        startDateButton = view.findViewById(R.id.startDateButton)
        endDateButton = view.findViewById(R.id.endDateButton)
        chartView = view.findViewById(R.id.chartView)
        checkbox = view.findViewById(R.id.displayNumbersCheckbox)
        // Touch, drag, scale, zoom and highlight are all turned off, so the chart can only be
        // viewed.
        chartView.apply {
            setLogEnabled(false)
            setDrawGridBackground(true)
            setDrawBorders(true)
            setBorderColor(Color.BLACK)
            setBorderWidth(0.5f)
            setTouchEnabled(false)
            setDragEnabled(false)
            setScaleEnabled(false)
            setHighlightPerDragEnabled(false)
            setHighlightPerTapEnabled(false)
            setPinchZoom(false)
            setDoubleTapToZoomEnabled(false)
            setHighlightPerDragEnabled(false)
            setDescription("")
            setNoDataText(getString(R.string.chart_no_data))
        }
        // The adapter is set before the listener is attached below.
        populateDisplaySpinner()
        view.findViewById<Spinner?>(R.id.displayPropertySpinner)?.apply {
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {
                    dailyValueActivity.takeIf { it != null && !it.isFinishing }?.let { a ->
                        prefs.setDailyValueDisplayPropertySpinnerIndex(a, position)
                        loadChartData()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    dailyValueActivity.takeIf { it != null && !it.isFinishing }?.let { loadChartData() }
                }
            }
        }
        // Each of these four observers starts a full reload. So a change to both start and end
        // dates can request the data twice.
        viewModel.getRefreshEvent().observe(viewLifecycleOwner) { loadChartData() }
        viewModel.timeSpan.observe(viewLifecycleOwner) { loadChartData() }
        viewModel.startDate.observe(viewLifecycleOwner) { loadChartData() }
        viewModel.endDate.observe(viewLifecycleOwner) { loadChartData() }
        return view
    }

    override fun onResume() {
        super.onResume()
        dailyValueActivity.takeIf { it != null && !it.isFinishing }?.let { activity ->
            activity.appContext.preferences.registerOnSharedPreferenceChangeListener(activity, this)
            loadChartData()
        }
    }

    override fun onPause() {
        // Uses safe calls and no isFinishing check, so the listener is still removed while the
        // activity is finishing.
        dailyValueActivity?.let { activity ->
            activity.appContext?.preferences?.unregisterOnSharedPreferenceChangeListener(activity, this)
        }
        super.onPause()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        dailyValueActivity.takeIf { it != null && !it.isFinishing }?.let { activity ->
            when (key) {
                null -> {}
                "displayDailyValueValueNumbers" -> {}
                else -> return
            }
            loadChartData()
        }
    }
    /**
     * Holds strong references to the activity and the fragment until the view model calls back.
     */
    private class DataLoadCallback(
        private val activity: DailyValueListActivity,
        private val hideStartDate: Boolean,
        private val fragment: DailyValueChartFragment,
    ) : DailyValueListViewModel.DailyValuesListener {
        companion object {
            private fun updateChart(activity: DailyValueListActivity, hideStartDate: Boolean, fragment: DailyValueChartFragment,
                                    limitLines: List<LimitLine>?, chartData: LineData) {
                // The finishing check is repeated here because this runs later, after being
                // posted.
                if (activity.isFinishing) {
                    return
                }
                if (hideStartDate) {
                    fragment.startDateButton.text = ""
                } else {
                    fragment.startDateButton.text = fragment.startDateText
                }
                fragment.endDateButton.text = fragment.endDateText
                // Syncs the checkbox with the stored preference on every redraw.
                fragment.checkbox.isChecked = activity.appContext.preferences.displayDailyValueNumbers(activity)
                fragment.chartView.xAxis.apply {
                    position = XAxis.XAxisPosition.BOTTOM
                    setDrawAxisLine(true)
                    setDrawGridLines(true)
                }
                fragment.chartView.axisLeft.apply {
                    valueFormatter = SingleDecimalPlaceValueFormatter()
                    // Bounds and limit lines are reset each time so that values from an earlier
                    // load do not carry over.
                    resetAxisMinValue()
                    resetAxisMaxValue()
                    removeAllLimitLines()
                }
                fragment.chartView.axisRight.apply {
                    valueFormatter = SingleDecimalPlaceValueFormatter()
                    resetAxisMinValue()
                    resetAxisMaxValue()
                    removeAllLimitLines()
                }
                fragment.chartView.legend.apply {
                    // The legend is made both transparent and disabled, so nothing of it is drawn.
                    textColor = Color.TRANSPARENT
                    isEnabled = false
                }
                // A limit line outside the data range widens both axes. For example, with data
                // from 70 to 80, a limit of 65 sets both minimums to 0.99 × 65 = 64.35, and a
                // limit of 85 sets both maximums to 1.01 × 85 = 85.85. Limits inside the data
                // range leave the axes auto-scaled, and later limits only widen them further.
                if (limitLines != null) {
                    fragment.chartView.axisLeft.apply {
                        setDrawLimitLinesBehindData(true)
                        val minY: Float = chartData.yMin
                        var lowestLimit: Float = minY
                        val maxY: Float = chartData.yMax
                        var highestLimit: Float = maxY
                        for (ll in limitLines) {
                            addLimitLine(ll)
                            val value: Float = ll.limit
                            if (value < lowestLimit) {
                                lowestLimit = value
                                val axisMinValue: Float = 0.99f * value
                                axisMinValue.also { this.axisMinValue = it };
                                fragment.chartView.axisRight.axisMinValue = axisMinValue
                            }
                            if (value > highestLimit) {
                                highestLimit = value
                                val axisMaxValue: Float = 1.01f * value
                                this.axisMaxValue = axisMaxValue
                                fragment.chartView.axisRight.axisMaxValue = axisMaxValue
                            }
                        }
                    }
                }
                // With no values, the chart is cleared and shows the no-data text. The date texts
                // and axis settings above have already been applied.
                if (chartData.yValCount == 0) {
                    fragment.chartView.clear()
                    return
                }
                fragment.chartView.setData(chartData)
                fragment.chartView.invalidate()
            }
        }

        /**
         * May be called off the main thread, so the view update is posted to the main looper.
         * Items that are not LimitLine are dropped from the list.
         */
        override fun onDataLoaded(chartData: LineData, limitLines: List<*>?) {
            if (activity.isFinishing) {
                return
            }
            Handler(Looper.getMainLooper()).post { updateChart(activity, hideStartDate, fragment, limitLines?.filterIsInstance<LimitLine>(), chartData) }
        }

        override fun onCancelled() {
            // nothing to do
        }

        /**
         * Error handling is left to the activity, and the chart keeps whatever it showed before.
         */
        override fun onFailure(error: IDataAccessError) {
            activity.handleDataAccessError(error)
        }
    }

    companion object {

        /**
         * GONE means hidden buttons take up no layout space.
         */
        private val hiddenVisibility: Int = View.GONE
    }
}
