/*
 * Keeps the date range and time span of a chart for one kind of daily value, and turns the values
 * loaded for that range into chart data. At construction the span and dates come from stored
 * preferences first, and any saved instance state then overrides them. Only after that do
 * forever-observers start copying every change of startDate, endDate and timeSpan into the
 * SavedStateHandle. The screen calls requestDailyValues, which asks the data layer for values
 * between the two dates and builds a LineData with one x slot per calendar day from the first
 * value to the last. The date-moving and span-setting methods all edit the same three LiveData
 * fields, and saveTimeSpanConfig writes the span to preferences for the next start.
 */
package org.calnenia.ccnf.common.gui.dailyvalues

import android.app.Application
import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.text.format.DateUtils
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import app.weightchart.ChartColors
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import java.util.Calendar
import java.util.Date
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.util.DateFormatUtil
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.DateUtil
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat
import org.calnenia.android.common.util.livedata.toSingleEvent
import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity
import org.calnenia.ccnf.common.gui.util.SingleDecimalPlaceValueFormatter
import org.calnenia.ccnf.common.gui.weight.WeightTimeSpans
import org.calnenia.ccnf.common.io.data.DailyValue
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.io.prefs.DailyValueConfig
import org.calnenia.ccnf.common.io.prefs.TimeSpanConfig
import ui.DateRangePickerFragment

class DailyValueListViewModel(
    application: Application,
    private val state: SavedStateHandle,
    private val prefs: CcnfPreferences
) : AndroidViewModel(application) {

    /**
     * Receives the outcome of requestDailyValues. Exactly one of the three methods is called per
     * request, and a finishing activity leads to onCancelled rather than onDataLoaded.
     */
    interface DailyValuesListener {
        fun onDataLoaded(lineData: LineData, dailyValues: List<*>?)
        fun onCancelled()
        fun onFailure(error: IDataAccessError)
    }

    /**
     * Configs in the sorted order returned by preferences. The dailyValueIdx arguments below are
     * positions in this list, not the configs' own index values.
     */
    val dailyValueConfigs: List<DailyValueConfig>
    /**
     * Parallel to dailyValueConfigs, so position i here names config i.
     */
    val dailyValueNames: List<String>

    /**
     * Bumped by incrementRefreshCounter; refreshEvent is derived from it and is what the screen
     * observes.
     */
    private val refreshCounter = MutableLiveData(0)
    private val refreshEvent = refreshCounter.toSingleEvent()
    fun getRefreshEvent() = refreshEvent

    /**
     * Every assignment to these three fields is mirrored into saved state by the observers set up
     * in initInternalObservers, so they must be set on the main thread as LiveData requires.
     */
    val startDate = MutableLiveData<DateNoTime>()
    val endDate = MutableLiveData<DateNoTime>()
    val timeSpan = MutableLiveData<WeightTimeSpans>()

    /**
     * Order matters: restoreTimeSpanConfig guarantees startDate and endDate are non-null before
     * initLiveDataFromState dereferences them, and observers are attached last so that restoring
     * does not write half-set values into state.
     */
    init {
        dailyValueConfigs = prefs.getAllDailyValueConfigsSorted(application)
        dailyValueNames = dailyValueConfigs.map { it.name }
        restoreTimeSpanConfig(application)
        initLiveDataFromState()
        initInternalObservers()
    }

    private fun initInternalObservers() {
        // Attaching to LiveData that already holds a value delivers it at once, so the restored
        // values are written to state here as well.
        startDate.observeForever { saveStartDate(it) }
        endDate.observeForever { saveEndDate(it) }
        timeSpan.observeForever { saveTimeSpan(it) }
    }

    private fun initLiveDataFromState() {
        // Mutates the DateNoTime already set by restoreTimeSpanConfig in place instead of
        // assigning a new one; no observer is attached yet, so nothing is notified.
        state.get<Long>(KEY_START_DATE)?.let { startDate.value!!.setTime(it) }
        state.get<Long>(KEY_END_DATE)?.let { endDate.value!!.setTime(it) }
        // Fallback to today when no end date exists, and a start 89 days earlier, which gives a
        // 90-day inclusive range.
        if (endDate.value == null) {
            val calendar = Calendar.getInstance()
            endDate.value = DateNoTime(calendar.time)
        }
        if (startDate.value == null) {
            val calendar = Calendar.getInstance()
            calendar.time = endDate.value!!.toDate()
            calendar.add(Calendar.DATE, -89)
            startDate.value = DateNoTime(calendar.time)
        }
        // A span in saved state replaces the one from preferences. If none was saved, the span
        // from preferences is kept.
        timeSpan.value = state.get<WeightTimeSpans>(KEY_TIME_SPAN) ?: return
        // Reconciles the saved span with the restored dates; if DateUtil reports a different span,
        // the matching WeightTimeSpans replaces it.
        val span = DateUtil.checkAndFixDateSpan(
            timeSpan.value!!.dateSpan, startDate.value!!.toDate(), endDate.value!!.toDate()
        )
        if (timeSpan.value!!.dateSpan != span) {
            timeSpan.value = WeightTimeSpans.getTimeSpanForDateSpan(span)
        }
    }

    private fun saveStartDate(date: DateNoTime?) {
        // A null date is stored as -1, the same marker for an unset date that the preference code
        // below uses.
        state[KEY_START_DATE] = date?.getTime() ?: -1L
    }

    private fun saveEndDate(date: DateNoTime?) {
        state[KEY_END_DATE] = date?.getTime() ?: -1L
    }

    private fun saveTimeSpan(span: WeightTimeSpans?) {
        state[KEY_TIME_SPAN] = span
    }

    private fun restoreTimeSpanConfig(context: Context) {
        // Destructures the stored config into span code, range start and range end; negative range
        // values mean no stored date.
        val (timeSpanCode, rangeStartDate, rangeEndDate) = prefs.getDailyValueTimeSpanConfig(context)
        // An unknown or missing code falls back to the 90-day span.
        timeSpan.value = WeightTimeSpans.getTimeSpanForCode(timeSpanCode) ?: WeightTimeSpans.NINETY_DAYS
        when (timeSpan.value) {
            // Calendar month: first to last day of the current month. For February in a leap year,
            // 1 Feb plus one month is 1 Mar, and minus one day gives 29 Feb.
            WeightTimeSpans.CALENDAR_MONTH -> {
                val calendar = Calendar.getInstance()
                calendar[Calendar.DATE] = 1
                startDate.value = DateNoTime(calendar.time)
                calendar.add(Calendar.MONTH, 1)
                calendar.add(Calendar.DATE, -1)
                endDate.value = DateNoTime(calendar.time)
            }
            // Rolling spans end today and start n-1 days earlier, so the range holds n days
            // inclusive; for 30 days ending 31 March, the start is 2 March.
            WeightTimeSpans.THIRTY_DAYS -> {
                val calendar = Calendar.getInstance()
                endDate.value = DateNoTime(calendar.time)
                calendar.add(Calendar.DATE, -29)
                startDate.value = DateNoTime(calendar.time)
            }
            // Zero-based month divided by 3 and multiplied by 3 gives the quarter's first month.
            // August (7) becomes July (6), so the range is 1 July to 30 September.
            WeightTimeSpans.CALENDAR_QUARTER_YEAR -> {
                val calendar = Calendar.getInstance()
                calendar[Calendar.DATE] = 1
                calendar[Calendar.MONTH] = calendar[Calendar.MONTH] / 3 * 3
                startDate.value = DateNoTime(calendar.time)
                calendar.add(Calendar.MONTH, 3)
                calendar.add(Calendar.DATE, -1)
                endDate.value = DateNoTime(calendar.time)
            }
            WeightTimeSpans.NINETY_DAYS -> {
                val calendar = Calendar.getInstance()
                endDate.value = DateNoTime(calendar.time)
                calendar.add(Calendar.DATE, -89)
                startDate.value = DateNoTime(calendar.time)
            }
            WeightTimeSpans.ONEHUNDREDEIGHTY_DAYS -> {
                val calendar = Calendar.getInstance()
                endDate.value = DateNoTime(calendar.time)
                calendar.add(Calendar.DATE, -179)
                startDate.value = DateNoTime(calendar.time)
            }
            // Calendar year: 1 January to 31 December of the current year.
            WeightTimeSpans.CALENDAR_YEAR -> {
                val calendar = Calendar.getInstance()
                calendar[Calendar.DATE] = 1
                calendar[Calendar.MONTH] = 0
                startDate.value = DateNoTime(calendar.time)
                calendar.add(Calendar.YEAR, 1)
                calendar.add(Calendar.DATE, -1)
                endDate.value = DateNoTime(calendar.time)
            }
            WeightTimeSpans.THREEHUNDREDSIXTYFIVE_DAYS -> {
                val calendar = Calendar.getInstance()
                endDate.value = DateNoTime(calendar.time)
                calendar.add(Calendar.DATE, -364)
                startDate.value = DateNoTime(calendar.time)
            }
            // These spans use the stored dates when present. Otherwise end is today and start is
            // 89 days earlier; ALL_VALUES stores no end, so its end is always today here.
            WeightTimeSpans.ALL_VALUES, WeightTimeSpans.USER_DEFINED -> {
                val calendar = Calendar.getInstance()
                endDate.value = if (rangeEndDate < 0) DateNoTime(calendar.time) else DateNoTime(rangeEndDate)
                calendar.add(Calendar.DATE, -89)
                startDate.value =
                    if (rangeStartDate < 0) DateNoTime(calendar.time) else DateNoTime(rangeStartDate)
            }
            else -> {
                val calendar = Calendar.getInstance()
                endDate.value = if (rangeEndDate < 0) DateNoTime(calendar.time) else DateNoTime(rangeEndDate)
                calendar.add(Calendar.DATE, -89)
                startDate.value =
                    if (rangeStartDate < 0) DateNoTime(calendar.time) else DateNoTime(rangeStartDate)
            }
        }
    }

    /**
     * A null counter counts as 0, so the first call sets it to 1.
     */
    fun incrementRefreshCounter() {
        refreshCounter.value = (refreshCounter.value ?: 0) + 1
    }

    /**
     * Checks isFinishing both before loading and again when data arrives, since the activity may
     * finish while the query runs.
     */
    fun requestDailyValues(dvc: DailyValuesListener, activity: DailyValueListActivity, dailyValueIdx: Int) {
        if (activity.isFinishing) {
            dvc.onCancelled()
            return
        }
        loadDailyValues(object : IDataAccessCallback<LineData> {
            override fun onFailure(error: IDataAccessError) {
                dvc.onFailure(error)
            }

            override fun onCancelled() {
                dvc.onCancelled()
            }

            override fun onSuccess(result: LineData) {
                onLineDataLoaded(result)
            }

            fun onLineDataLoaded(lineData: LineData) {
                if (activity.isFinishing) {
                    dvc.onCancelled()
                    return
                }
                // The list is only requested when the chart has at least one y value; otherwise
                // the listener gets null.
                val dvList: List<*>?
                if (lineData.yValCount > 0) {
                    dvList = fetchDailyValueList(activity, dailyValueIdx)
                } else {
                    dvList = null
                }
                dvc.onDataLoaded(lineData, dvList)
            }

            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }
        }, activity, dailyValueIdx)
    }

    /**
     * A finishing activity or an index outside dailyValueConfigs does not produce a failure; the
     * caller gets an empty LineData through onSuccess.
     */
    private fun loadDailyValues(callback: IDataAccessCallback<LineData>, context: AbstractDbAccessingActivity, dailyValueIdx: Int) {
        if (context.isFinishing) {
            callback.onSuccess(LineData())
            return
        }
        if (dailyValueIdx < 0 || dailyValueIdx >= dailyValueConfigs.size) {
            callback.onSuccess(LineData())
            return
        }

        // If either date is missing, a new DateNoTime() stands in for it.
        val currentStartDate = startDate.value ?: DateNoTime()
        val currentEndDate = endDate.value ?: DateNoTime()

        val preferences = context.appContext.preferences
        val dayDateFormat = ShortDateWithDayOfWeekFormat(context)
        // The label format is chosen from the length of the current range, so every label of one
        // chart uses the same format.
        val dateFormat = DateFormatUtil.getDateValueFormatForTimeSpan(currentStartDate.toDate(), currentEndDate.toDate())
        val dateFormatOrder = DateFormatUtil.getDateFormatOrder(context)
        val daoCallback = object : IDataAccessCallback<List<DailyValue>> {
            override fun onSuccess(result: List<DailyValue>) {
                buildLineData(result)
            }

            override fun onFailure(error: IDataAccessError) {
                callback.onFailure(error)
            }

            override fun onCancelled() {
                callback.onCancelled()
            }

            // Builds x labels and entries in one pass. It assumes values come sorted by ascending
            // date: a day without a value still gets a label, so x positions count calendar days.
            fun buildLineData(values: List<DailyValue>) {
                if (context.isFinishing) {
                    callback.onSuccess(LineData())
                    return
                }
                val labels = ArrayList<String>()
                val entries = ArrayList<Entry>()
                // lastCal holds the date of the previous value; it is null only before the first
                // value, so no gap filling happens for the first one.
                var lastCal: Calendar? = null
                var idx = 0
                for (entry in values) {
                    val value = entry.value
                    val currentDate = Calendar.getInstance()
                    currentDate.time = entry.date.toDate()
                    if (lastCal != null) {
                        // Adds a label for each missing day between the previous value and this
                        // one. With values on 1 Mar and 4 Mar, labels 2 Mar and 3 Mar are added,
                        // and idx goes from 1 to 3, so the 4 Mar entry sits at x=3.
                        lastCal.add(Calendar.DATE, 1)
                        // Equal or earlier dates skip the loop, so a duplicate or out-of-order
                        // value just takes the next x slot with its own label.
                        while (lastCal.before(currentDate)) {
                            val label = DateFormatUtil.formatDate(
                                dayDateFormat, dateFormat, dateFormatOrder, lastCal, true, false
                            )
                            labels.add(label)
                            lastCal.add(Calendar.DATE, 1)
                            idx++
                        }
                    }
                    val xLabel = DateFormatUtil.formatDate(
                        dayDateFormat, dateFormat, dateFormatOrder, currentDate, true, false
                    )
                    labels.add(xLabel)
                    // The entry's x position is idx, which always equals the number of labels
                    // added so far. This keeps each value aligned with its date label.
                    entries.add(Entry(value.toFloat(), idx))
                    idx++
                    lastCal = currentDate
                }
                // The same preference switches both the point circles and the printed values on or
                // off.
                val showNumbers = preferences.displayDailyValueNumbers(context)
                val dataSet = LineDataSet(entries, " ")
                dataSet.setColors(intArrayOf(ChartColors.DAILY_VALUE_LINE_COLOR), context)
                dataSet.setLineWidth(2.0f)
                dataSet.setDrawCircles(showNumbers)
                val dataSets = java.util.ArrayList<ILineDataSet>()
                dataSets.add(dataSet)

                // An empty value list still yields a LineData, with no labels and one empty data
                // set.
                val lineData = LineData(labels, dataSets)
                lineData.setValueFormatter(SingleDecimalPlaceValueFormatter())
                lineData.setDrawValues(showNumbers)
                lineData.setValueTextSize(preferences.getChartValueTextSize(context))
                lineData.setValueTextColor(Color.BLACK)
                callback.onSuccess(lineData)
            }

            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }
        }
        // Queries by the config's own index, which can differ from dailyValueIdx because the
        // configs list is sorted.
        context.appContext.dataAccess.getAllDailyValues(
            context,
            daoCallback,
            currentStartDate,
            currentEndDate,
            dailyValueConfigs[dailyValueIdx].index
        )
    }

    private fun fetchDailyValueList(context: AbstractDbAccessingActivity, dailyValueIdx: Int): List<*>? {
        return null
    }

    internal fun onScreenStarted(activity: DailyValueListActivity) {
    }

    /**
     * The first call only records today. Later, on a new day, the rolling 30, 90, 180 and 365-day
     * spans are re-anchored to end today; calendar and user-chosen ranges keep their dates. In
     * both cases today is recorded afterwards.
     */
    internal fun autoAdvanceDateRange(context: Context) {
        val today = Date()
        val lastAutoIncrementDate = prefs.getLastDashboardAutoIncrementDate(context)
        if (lastAutoIncrementDate == null) {
            prefs.setLastDashboardAutoIncrementDate(context, today)
        } else if (!DateUtils.isToday(lastAutoIncrementDate.time)) {
            if (WeightTimeSpans.THIRTY_DAYS == timeSpan.value ||
                WeightTimeSpans.NINETY_DAYS == timeSpan.value ||
                WeightTimeSpans.ONEHUNDREDEIGHTY_DAYS == timeSpan.value ||
                WeightTimeSpans.THREEHUNDREDSIXTYFIVE_DAYS == timeSpan.value
            ) {
                val calendar = Calendar.getInstance()
                endDate.value = DateNoTime(calendar.time)
                calendar.add(
                    Calendar.DATE, when (timeSpan.value) {
                        // Offsets are span length minus one, as in restoreTimeSpanConfig; the else
                        // branch can only be NINETY_DAYS because of the check above.
                        WeightTimeSpans.THIRTY_DAYS -> -29
                        WeightTimeSpans.THREEHUNDREDSIXTYFIVE_DAYS -> -364
                        WeightTimeSpans.ONEHUNDREDEIGHTY_DAYS -> -179
                        else -> -89
                    }
                )
                startDate.value = DateNoTime(calendar.time)
            }
            prefs.setLastDashboardAutoIncrementDate(context, today)
        }
    }

    internal fun onDailyValueClicked(activity: DailyValueListActivity, index: Int) {
    }

    /**
     * DateUtil computes the adjacent range for the current span; all three LiveData fields must be
     * non-null here.
     */
    internal fun moveToNextDates() {
        val nextDates = DateUtil.calculateNextDates(
            timeSpan.value!!.dateSpan, startDate.value!!.toDate(), endDate.value!!.toDate()
        )
        startDate.value = DateNoTime(nextDates.first)
        endDate.value = DateNoTime(nextDates.second)
    }

    internal fun moveToPreviousDates() {
        val previousTimespan = DateUtil.calculatePreviousDates(
            timeSpan.value!!.dateSpan, startDate.value!!.toDate(), endDate.value!!.toDate()
        )
        startDate.value = DateNoTime(previousTimespan.first)
        endDate.value = DateNoTime(previousTimespan.second)
    }

    /**
     * Only ALL_VALUES and USER_DEFINED store dates. ALL_VALUES stores just its start, so on
     * restore its end becomes today; all other spans store -1 and are recomputed from today.
     */
    fun saveTimeSpanConfig(context: Context) {
        var rangeStartDate = -1L
        var rangeEndDate = -1L
        if (WeightTimeSpans.ALL_VALUES == timeSpan.value) {
            rangeStartDate = startDate.value!!.getTime()
        } else if (WeightTimeSpans.USER_DEFINED == timeSpan.value) {
            rangeStartDate = startDate.value!!.getTime()
            rangeEndDate = endDate.value!!.getTime()
        }
        val config = TimeSpanConfig(timeSpan.value!!.code, rangeStartDate, rangeEndDate)
        prefs.setDailyValueTimeSpanConfig(context, config)
    }

    /**
     * Treats the picked day as the end date. For calendar month and year, the range widens to the
     * whole month or year holding that day, and the passed Calendar is modified.
     */
    internal fun setDateFromCalendar(cal: Calendar) {
        var newEndDate = DateNoTime(cal.time)
        if (WeightTimeSpans.CALENDAR_MONTH == timeSpan.value) {
            // Day 1 plus one month minus one day is the last day of the month; picking 10 June
            // gives an end of 30 June.
            cal[Calendar.DATE] = 1
            cal.add(Calendar.MONTH, 1)
            cal.add(Calendar.DATE, -1)
            newEndDate = DateNoTime(cal.time)
        } else if (WeightTimeSpans.CALENDAR_YEAR == timeSpan.value) {
            cal[Calendar.MONTH] = 11
            cal[Calendar.DATE] = 31
            newEndDate = DateNoTime(cal.time)
        }
        endDate.value = newEndDate
        // cal now points at the last day of the month, so setting day 1 gives the start of the
        // same month. For other spans the start date is left as it was.
        if (WeightTimeSpans.CALENDAR_MONTH == timeSpan.value) {
            cal[Calendar.DATE] = 1
            startDate.value = DateNoTime(cal.time)
        } else if (WeightTimeSpans.CALENDAR_YEAR == timeSpan.value) {
            cal[Calendar.MONTH] = 0
            cal[Calendar.DATE] = 1
            startDate.value = DateNoTime(cal.time)
        }

        // A null span is derived from the dates. Otherwise it is checked against them and replaced
        // when DateUtil returns a different span.
        if (timeSpan.value == null) {
            val span = DateUtil.getOptimalDateSpan(startDate.value!!.toDate(), endDate.value!!.toDate())
            timeSpan.value = WeightTimeSpans.getTimeSpanForDateSpan(span)
        } else {
            val span = DateUtil.checkAndFixDateSpan(
                timeSpan.value!!.dateSpan, startDate.value!!.toDate(), endDate.value!!.toDate()
            )
            if (timeSpan.value!!.dateSpan != span) {
                timeSpan.value = WeightTimeSpans.getTimeSpanForDateSpan(span)
            }
        }
    }

    /**
     * Changes only the start and then reconciles the span with the new range, as
     * setDateFromCalendar does.
     */
    internal fun setChartStartDate(date: DateNoTime) {
        startDate.value = date
        if (timeSpan.value == null) {
            val span = DateUtil.getOptimalDateSpan(startDate.value!!.toDate(), endDate.value!!.toDate())
            timeSpan.value = WeightTimeSpans.getTimeSpanForDateSpan(span)
        } else {
            val span = DateUtil.checkAndFixDateSpan(
                timeSpan.value!!.dateSpan, startDate.value!!.toDate(), endDate.value!!.toDate()
            )
            if (timeSpan.value!!.dateSpan != span) {
                timeSpan.value = WeightTimeSpans.getTimeSpanForDateSpan(span)
            }
        }
    }

    internal fun setTimeSpan(activity: DailyValueListActivity, newTimeSpan: WeightTimeSpans) {
        // Reselecting USER_DEFINED is let through so the range picker can open again; reselecting
        // any other current span does nothing.
        if (newTimeSpan != timeSpan.value || WeightTimeSpans.USER_DEFINED == timeSpan.value) {
            // Set before the branches so the new span is already in saved state when dates change.
            timeSpan.value = newTimeSpan
            when (timeSpan.value) {
                WeightTimeSpans.CALENDAR_MONTH -> {
                    val calendar = Calendar.getInstance()
                    calendar[Calendar.DATE] = 1
                    startDate.value = DateNoTime(calendar.time)
                    calendar.add(Calendar.MONTH, 1)
                    calendar.add(Calendar.DATE, -1)
                    endDate.value = DateNoTime(calendar.time)
                }
                WeightTimeSpans.THIRTY_DAYS -> {
                    val calendar = Calendar.getInstance()
                    endDate.value = DateNoTime(calendar.time)
                    calendar.add(Calendar.DATE, -29)
                    startDate.value = DateNoTime(calendar.time)
                }
                WeightTimeSpans.CALENDAR_QUARTER_YEAR -> {
                    val calendar = Calendar.getInstance()
                    calendar[Calendar.DATE] = 1
                    calendar[Calendar.MONTH] = calendar[Calendar.MONTH] / 3 * 3
                    startDate.value = DateNoTime(calendar.time)
                    calendar.add(Calendar.MONTH, 3)
                    calendar.add(Calendar.DATE, -1)
                    endDate.value = DateNoTime(calendar.time)
                }
                WeightTimeSpans.NINETY_DAYS -> {
                    val calendar = Calendar.getInstance()
                    endDate.value = DateNoTime(calendar.time)
                    calendar.add(Calendar.DATE, -89)
                    startDate.value = DateNoTime(calendar.time)
                }
                WeightTimeSpans.ONEHUNDREDEIGHTY_DAYS -> {
                    val calendar = Calendar.getInstance()
                    endDate.value = DateNoTime(calendar.time)
                    calendar.add(Calendar.DATE, -179)
                    startDate.value = DateNoTime(calendar.time)
                }
                WeightTimeSpans.CALENDAR_YEAR -> {
                    val calendar = Calendar.getInstance()
                    calendar[Calendar.DATE] = 1
                    calendar[Calendar.MONTH] = 0
                    startDate.value = DateNoTime(calendar.time)
                    calendar.add(Calendar.YEAR, 1)
                    calendar.add(Calendar.DATE, -1)
                    endDate.value = DateNoTime(calendar.time)
                }
                WeightTimeSpans.THREEHUNDREDSIXTYFIVE_DAYS -> {
                    val calendar = Calendar.getInstance()
                    endDate.value = DateNoTime(calendar.time)
                    calendar.add(Calendar.DATE, -364)
                    startDate.value = DateNoTime(calendar.time)
                }
                WeightTimeSpans.ALL_VALUES -> {
                    // The date range for ALL_VALUES comes from scanning every stored daily value
                    // for the earliest and latest dates.
                    val resultCallback = object : IDataAccessCallback<Cursor> {
                        private fun applyDateRange(
                            earliestDate: DateNoTime?,
                            viewModel: DailyValueListViewModel,
                            latestDate: DateNoTime?,
                            activity: DailyValueListActivity
                        ) {
                            // With no values at all, the span switches to USER_DEFINED and start
                            // equals end. In both cases the result is written to preferences.
                            if (earliestDate == null) {
                                viewModel.timeSpan.value = WeightTimeSpans.USER_DEFINED
                                viewModel.endDate.value = DateNoTime()
                                viewModel.startDate.value = DateNoTime(viewModel.endDate.value!!.getTime())
                            } else {
                                viewModel.endDate.value = latestDate
                                viewModel.startDate.value = earliestDate
                            }
                            viewModel.saveTimeSpanConfig(activity)
                        }

                        // Column 1 holds seconds since the epoch. It is turned into milliseconds,
                        // e.g. 1000000 s becomes 1000000000 ms, and shifted by the zone offset at
                        // that moment before building the day.
                        private fun epochSecondsToDateNoTime(epochSeconds: Long): DateNoTime {
                            val epochMillis = epochSeconds * 1000L
                            val offset = DateUtil.getCurrentTimezoneOffset(Date(epochMillis))
                            return DateNoTime(epochMillis - offset)
                        }

                        // Closes the cursor on every path, including when the activity is
                        // finishing. A read error is only logged, and the earliest and latest
                        // dates found up to that row are still applied.
                        private fun readDateRange(cursor: Cursor?) {
                            if (activity.isFinishing) {
                                cursor?.close()
                                return
                            }
                            var firstDate: DateNoTime? = null
                            var lastDate: DateNoTime? = null
                            try {
                                if (cursor != null && cursor.moveToFirst()) {
                                    do {
                                        val currentDate = epochSecondsToDateNoTime(cursor.getLong(1))
                                        if (firstDate == null || currentDate.before(firstDate)) {
                                            firstDate = currentDate
                                        }
                                        if (lastDate == null || currentDate.after(lastDate)) {
                                            lastDate = currentDate
                                        }
                                    } while (cursor.moveToNext())
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "Reading of daily value entry failed.")
                            } finally {
                                cursor?.close()
                            }
                            // Posted to the UI thread because applyDateRange assigns LiveData
                            // values with setValue, which must run on the main thread.
                            activity.runOnUiThread { applyDateRange(firstDate, this@DailyValueListViewModel, lastDate, activity) }
                        }

                        override fun onSuccess(result: Cursor?) {
                            readDateRange(result)
                        }

                        override fun onFailure(error: IDataAccessError) {
                            activity.handleDataAccessError(error)
                        }

                        override fun onCancelled() {
                            // nothing to do
                        }

                        override fun callOnSuccessFromUiThread(): Boolean {
                            return false
                        }
                    }
                    activity.appContext.dataAccess.getAllDailyValuesAsCursor(activity, resultCallback)
                }
                // Opens the range picker seeded with the current dates; the dates themselves are
                // not changed in this branch.
                WeightTimeSpans.USER_DEFINED -> {
                    val fromDate = Calendar.getInstance()
                    fromDate.time = startDate.value!!.toDate()
                    val toDate = Calendar.getInstance()
                    toDate.time = endDate.value!!.toDate()
                    val rangePickerDialog = DateRangePickerFragment.newInstance(activity)
                    rangePickerDialog.setCalendars(fromDate, toDate)
                    // A failure to show the dialog is logged and does not propagate.
                    try {
                        rangePickerDialog.show(activity.supportFragmentManager, DIALOG_TAG_DATE_RANGE_PICKER)
                    } catch (e: RuntimeException) {
                        Log.e(TAG, "Display of dialog failed", e)
                    }
                }
                else -> {
                    // For any other span, start and end are set to the same day.
                    endDate.value = DateNoTime()
                    startDate.value = DateNoTime(endDate.value!!.getTime())
                }
            }

            // These two spans get their dates later, from the picker or the scan, so saving here
            // would store stale dates. For ALL_VALUES, the save happens in applyDateRange.
            if (WeightTimeSpans.USER_DEFINED != timeSpan.value &&
                WeightTimeSpans.ALL_VALUES != timeSpan.value
            ) {
                saveTimeSpanConfig(activity)
            }
        }
    }

    private companion object {
        private const val TAG = "DailyValueListViewModel"
        /**
         * Keys under which the dates, stored as time values, and the span are kept in the
         * SavedStateHandle.
         */
        private const val KEY_START_DATE = "chartStartDate"
        private const val KEY_END_DATE = "chartEndDate"
        private const val KEY_TIME_SPAN = "chartTimeSpan"
        /**
         * Fragment tag for the range picker dialog.
         */
        private const val DIALOG_TAG_DATE_RANGE_PICKER = "1129"
    }
}
