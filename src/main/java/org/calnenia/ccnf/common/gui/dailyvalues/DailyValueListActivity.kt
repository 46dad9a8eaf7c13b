/*
 * Shows daily values in a two-tab ViewPager2, with a toolbar spinner that picks a time span and
 * date pickers that set the chart's start and end dates. The time span and both dates live in
 * DailyValueListViewModel. The activity writes them through the view model and observes timeSpan
 * so the spinner keeps in step. A finished sync, or an OK result from the editor or preferences
 * screens, leads either to a server sync (WORLD edition) or to a bump of the view model's refresh
 * counter. The ignoreNextSpinnerSelection flag drops the first spinner callback after onCreate, so
 * the initial selection is not taken as a user choice.
 */
package org.calnenia.ccnf.common.gui.dailyvalues

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.fourmob.datetimepicker.date.DatePickerDialog
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import app.ui.DailyValuesPagerAdapter
import app.ui.DailyValuesViewModelFactory
import app.ui.ToolbarSpinnerAdapter
import java.util.Calendar
import org.calnenia.android.common.app.DatePickerDialogFragment
import org.calnenia.android.common.context.CalneNiaStaticApplication
import org.calnenia.android.common.context.InterstitialProviders
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncConfig
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncResult
import org.calnenia.ccnf.common.gui.weight.WeightTimeSpans
import org.calnenia.ccnf.common.logic.characters.FeatureEnum
import ui.DateRangePickerFragment

class DailyValueListActivity : AbstractNavDrawerActivity(), DatePickerDialog.OnDateSetListener,
    IServerSyncCallback, AdapterView.OnItemSelectedListener, DateRangePickerFragment.OnDateRangeSelectedListener {

    /**
     * Records which date the open picker edits. showDatePicker stores it in pendingDateField so
     * that onDateSet knows which value to write.
     */
    private enum class ChartDateField {
        CHART_START_DATE, CHART_END_DATE
    }

    /**
     * Set true in onCreate just before the spinner is synced to the stored span. Exactly one
     * onItemSelected call is then dropped and clears the flag.
     */
    private var ignoreNextSpinnerSelection = false

    /**
     * Created lazily on first access, through a factory that gets an empty Bundle as default
     * arguments plus the application and preferences.
     */
    private val viewModel: DailyValueListViewModel by viewModels {
        DailyValuesViewModelFactory(
            this,
            Bundle(),
            application,
            appContext.preferences
        )
    }

    /**
     * Null until a picker is opened. It is not cleared after onDateSet, so a later date callback
     * writes to the field last chosen.
     */
    private var pendingDateField: ChartDateField? = null

    /**
     * Both launchers are registered in onCreate and must not be launched before that. Each reacts
     * only to RESULT_OK.
     */
    lateinit var addOrEditDailyValueResult: ActivityResultLauncher<Intent>
    lateinit var prefsResult: ActivityResultLauncher<Intent>

    override fun getAdMobUnitId(): Nothing? {
        return null
    }

    override fun getDateForNextActivity(): Long {
        return 0L
    }

    override fun getMainLayoutId(): Int {
        return R.id.pager
    }

    /**
     * The WORLD edition recovers by syncing with the server again. Other editions only reload
     * local data through the refresh counter.
     */
    override fun performAfterDataAccessError() {
        if (CcnfEdition.WORLD == appContext.edition) {
            this.pressedSyncButton()
        } else {
            this.refreshData()
        }
    }

    /**
     * Banner and interstitial ads are both switched off for this screen, whatever the provider.
     */
    override fun supportsBannerAds(): Boolean {
        return false
    }

    override fun supportsInterstitialAds(provider: InterstitialProviders): Boolean {
        return false
    }

    override fun serverSyncFinished(syncResultCode: ServerSyncResult?) {
        // Only SUCCESS or FAILURE reload the data. A null or any other result leaves the shown
        // data as it is.
        if (syncResultCode == ServerSyncResult.SUCCESS || syncResultCode == ServerSyncResult.FAILURE) {
            this.refreshData()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.devLog(TAG, "onCreate")

        this.setContentView(R.layout.viewpager)

        // A cancelled add or edit changes nothing. Only an OK result reloads or resyncs.
        addOrEditDailyValueResult =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult(),
                ActivityResultCallback<ActivityResult> { result ->
                    if (result.resultCode == RESULT_OK) {
                        if (CcnfEdition.WORLD == appContext.edition) {
                            pressedSyncButton()
                        } else {
                            refreshData()
                        }
                    }
                })

        prefsResult = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback<ActivityResult> { result ->
                if (result.resultCode == RESULT_OK) {
                    if (CcnfEdition.WORLD == appContext.edition) {
                        pressedSyncButton()
                    } else {
                        refreshData()
                    }
                }
            })

        // Users who have none of the three features leave at once. Views are never built and the
        // OK result below is never set.
        if (!this.appContext.isProVersion(
                this,
                FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                FeatureEnum.FEATURE_WORLD_PRO,
                FeatureEnum.FEATURE_PURINE2_PRO
            )
        ) {
            this.finish()
            return
        }

        val toolbar = this.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.let {
            it.setTitle(R.string.prefs_daily_values_title)
            this.setSupportActionBar(toolbar)
        }

        val inflater = LayoutInflater.from(this)
        // Inflated with the toolbar as parent so its layout params resolve, but not attached. It
        // is added explicitly below with MATCH_PARENT in both directions.
        val spinnerRoot = inflater.inflate(R.layout.toolbar_spinner, toolbar, false)
        val spinnerLayoutParams =
            Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT)
        toolbar?.addView(spinnerRoot, spinnerLayoutParams)

        // The labels come from weightSpinnerValues, while onItemSelected maps positions through
        // weightSpinnerCodes. Both arrays must list their entries in the same order. With null
        // resources the spinner is empty.
        val spinnerItems = this.resources?.getStringArray(R.array.weightSpinnerValues) ?: emptyArray()
        val spinnerAdapter = ToolbarSpinnerAdapter(this)
        spinnerAdapter.addItems(spinnerItems)
        val spinner = spinnerRoot.findViewById<Spinner>(R.id.toolbar_spinner)
        spinner.setAdapter(spinnerAdapter)
        spinner.setOnItemSelectedListener(this)

        val tabLayout: TabLayout? = this.findViewById(R.id.pager_header)
        val viewPager: ViewPager2? = this.findViewById(R.id.pager)

        // If either view is missing, no pager, tabs or page listener are set up, and the spinner's
        // visibility stays unchanged.
        if (tabLayout != null && viewPager != null) {
            val pagerAdapter = DailyValuesPagerAdapter(this)

            // The pager does not restore its own saved state. The starting page comes only from
            // the intent extra below.
            viewPager.isSaveEnabled = false
            viewPager.offscreenPageLimit = 5
            viewPager.adapter = pagerAdapter
            // configureTabTitle throws for any position other than 0 or 1, so the adapter must not
            // expose more than two pages.
            TabLayoutMediator(tabLayout, viewPager) { tab, position ->
                configureTabTitle(tab, position)
            }.attach()

            // A missing extra gives -1. Only positive values are honoured: 1 opens the second tab
            // with the spinner shown, while -1 or 0 opens the first tab with it hidden.
            val startPosition = this.intent.extras?.getInt("extraIndex", -1) ?: -1
            viewPager.setCurrentItem(
                if (startPosition > 0)
                    startPosition
                else
                    0, false
            )

            spinnerRoot.visibility = if (startPosition > 0) View.VISIBLE else View.GONE

            // Keeps the spinner container visible on every page except the first, looking the
            // container up again on each page change.
            viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    this@DailyValueListActivity
                        .findViewById<View>(R.id.spinner_container)?.visibility = if (position != 0)
                        View.VISIBLE
                    else
                        View.GONE
                }
            })
        }

        this.initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout)
        ignoreNextSpinnerSelection = true
        this.selectSpinnerForCurrentSpan()
        // LiveData hands the current value to a new observer once it is started, so the spinner is
        // re-synced then and on every later span change.
        this.viewModel.timeSpan.observe(this, Observer { weightTimeSpans ->
            this.onTimeSpanChanged(weightTimeSpans)
        })

        // OK with an empty intent is set in advance, so the caller receives OK however this screen
        // is closed.
        this.setResult(RESULT_OK, Intent())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle gets the first chance to handle the item, such as the home button.
        // Otherwise the superclass decides.
        return this.navDrawerToggle?.onOptionsItemSelected(item) == true || super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        // The date range is moved forward before super.onResume. Afterwards any pending server
        // sync is relaunched with this activity as its callback.
        this.viewModel.autoAdvanceDateRange(this)
        super.onResume()
        this.appContext.serverSyncManager.relaunchServerSyncFor(this)
    }

    private fun showDatePicker(dateField: ChartDateField) {
        this.pendingDateField = dateField
        val currentDateValue: DateNoTime? = when (dateField) {
            ChartDateField.CHART_START_DATE -> this.viewModel.startDate.value
            ChartDateField.CHART_END_DATE -> this.viewModel.endDate.value
        }
        // With no current value no dialog opens, although pendingDateField has already been set.
        if (currentDateValue != null) {
            val args = Bundle()
            args.putLong("currentDate", currentDateValue.getTime())
            val dialogFrag = DatePickerDialogFragment()
            dialogFrag.arguments = args
            try {
                // Showing the dialog can throw a RuntimeException, for example once the state is
                // saved. The failure is only logged.
                dialogFrag.show(this.supportFragmentManager, TAG_DATE_PICKER_DIALOG)
            } catch (re: RuntimeException) {
                Log.e(TAG, "Display of dialog failed", re)
            }
        }
    }

    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        if (this.pendingDateField != null) {
            // The calendar starts at the current time and zone, and only year, month and day are
            // replaced. monthOfYear is zero-based, matching Calendar.MONTH.
            val newDateAsCalendar = Calendar.getInstance()
            newDateAsCalendar.set(Calendar.YEAR, year)
            newDateAsCalendar.set(Calendar.MONTH, monthOfYear)
            newDateAsCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            val newDate = DateNoTime(newDateAsCalendar.time)
            if (ChartDateField.CHART_START_DATE == this.pendingDateField) {
                // Throws if endDate has no value. A start equal to the end is accepted; only a
                // start after the end shows the error toast.
                val currentEndDate = viewModel.endDate.value!!
                if (!newDate.after(currentEndDate)) {
                    this.viewModel.setChartStartDate(newDate)
                    this.viewModel.saveTimeSpanConfig(this)
                } else if (!this.isFinishing) {
                    Toast.makeText(this, R.string.weight_tab1_error_endbeforestart, Toast.LENGTH_SHORT).show()
                }
            } else {
                val currentTimeSpan = viewModel.timeSpan.value
                val currentStartDate = viewModel.startDate.value!!
                // The new end date is accepted when it is not before the start, or when the
                // current span is none of the seven listed, for example null. With THIRTY_DAYS and
                // an end before the start, only the toast appears.
                if (!newDate.before(currentStartDate) || (WeightTimeSpans.THIRTY_DAYS != currentTimeSpan && WeightTimeSpans.CALENDAR_QUARTER_YEAR != currentTimeSpan && WeightTimeSpans.NINETY_DAYS != currentTimeSpan && WeightTimeSpans.ONEHUNDREDEIGHTY_DAYS != currentTimeSpan && WeightTimeSpans.THREEHUNDREDSIXTYFIVE_DAYS != currentTimeSpan && WeightTimeSpans.ALL_VALUES != currentTimeSpan && WeightTimeSpans.USER_DEFINED != currentTimeSpan)) {
                    this.viewModel.setDateFromCalendar(newDateAsCalendar)
                    this.viewModel.saveTimeSpanConfig(this)
                } else if (!this.isFinishing) {
                    Toast.makeText(this, R.string.weight_tab1_error_endbeforestart, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * These handlers take the clicked View, the signature that android:onClick bindings require.
     */
    fun pressedEndDate(view: View) {
        this.showDatePicker(ChartDateField.CHART_END_DATE)
    }

    fun pressedStartDate(view: View) {
        this.showDatePicker(ChartDateField.CHART_START_DATE)
    }

    fun pressedPrevDateButton(view: View) {
        this.viewModel.moveToPreviousDates()
    }

    fun pressedNextDateButton(view: View) {
        this.viewModel.moveToNextDates()
    }

    fun pressedSyncButton() {
        // Limits this sync to daily values only.
        val config = ServerSyncConfig()
        config.syncDailyValues = true
        appContext.serverSyncManager.performServerSync(
            CalneNiaStaticApplication.getInstance(
                this.application,
                this
            ).applicationDelegate,
            this,
            this.appContext,
            this,
            config
        )
    }

    fun pressedDisplayNumbersCheckbox(view: View) {
        val prefs = appContext.preferences
        // Flips the stored flag. No refresh is triggered here.
        prefs.setDisplayDailyValueNumbers(this, !prefs.displayDailyValueNumbers(this))
    }

    private fun configureTabTitle(tab: TabLayout.Tab, position: Int) {
        when (position) {
            0 -> tab.setText(R.string.weight_tab1_title)
            1 -> tab.setText(R.string.weight_tab2_title)
            else -> throw IllegalArgumentException("position is invalid: $position")
        }
    }

    private fun onTimeSpanChanged(newTimeSpan: WeightTimeSpans?) {
        this.selectSpinnerForCurrentSpan()
    }

    override fun onDateRangeSelected(startCalendar: Calendar, endCalendar: Calendar) {
        var rangeStartDate = DateNoTime(startCalendar.time)
        // The end calendar, which belongs to the caller, is truncated in place to midnight. The
        // start calendar is passed through unchanged.
        endCalendar.set(Calendar.HOUR_OF_DAY, 0)
        endCalendar.set(Calendar.MINUTE, 0)
        endCalendar.set(Calendar.SECOND, 0)
        endCalendar.set(Calendar.MILLISECOND, 0)

        var rangeEndDate = DateNoTime(endCalendar.time)
        // A reversed pick is swapped. If the user chose the later day first, that day becomes the
        // end and the earlier one the start.
        if (rangeStartDate.after(rangeEndDate)) {
            val newEndDate = rangeStartDate
            rangeStartDate = rangeEndDate
            rangeEndDate = newEndDate
        }
        // Writes the LiveData directly rather than calling setTimeSpan. The timeSpan observer then
        // moves the spinner to the user-defined entry.
        this.viewModel.timeSpan.value = WeightTimeSpans.USER_DEFINED
        this.viewModel.startDate.value = rangeStartDate
        this.viewModel.endDate.value = rangeEndDate
        this.viewModel.saveTimeSpanConfig(this)
    }

    private fun refreshData() {
        this.viewModel.incrementRefreshCounter()
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (this.ignoreNextSpinnerSelection) {
            this.ignoreNextSpinnerSelection = false
            return
        }

        val choices = this.resources.getStringArray(R.array.weightSpinnerCodes)
        // A position outside the codes array is logged and ignored, and so is a code that maps to
        // no time span.
        if (position >= 0 && position < choices.size) {
            val newTimeSpanCode = choices[position]
            val newTimeSpan = WeightTimeSpans.getTimeSpanForCode(newTimeSpanCode)
            if (newTimeSpan == null) {
                Log.e(TAG, "Invalid time span code: $newTimeSpanCode")
                return
            }
            this.viewModel.setTimeSpan(this, newTimeSpan)
        } else {
            Log.e(TAG, "Invalid time span spinner position: $position")
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // not used
    }

    /**
     * Returns silently if resources or the current span are missing. Otherwise it looks up the
     * span's code linearly in weightSpinnerCodes.
     */
    private fun selectSpinnerForCurrentSpan() {
        val resources = this.resources ?: return
        val currentSpan = this.viewModel.timeSpan.value ?: return
        val codes = resources.getStringArray(R.array.weightSpinnerCodes)
        var selectedIndex = -1
        for (i in codes.indices) {
            val code = codes[i]
            if (currentSpan.code == code) {
                selectedIndex = i
                break
            }
        }
        if (selectedIndex < 0) {
            Log.e(TAG, "Current time span not found in spinner: $currentSpan")
            return
        }
        val spinner: Spinner? = this.findViewById<Spinner>(R.id.toolbar_spinner)
        // Calls setSelection only when the position really changes. This avoids an extra
        // onItemSelected that would set the same span again.
        if (spinner != null && !this.isFinishing
            && spinner.selectedItemPosition != selectedIndex
        ) {
            spinner.setSelection(selectedIndex)
        }
    }

    private companion object {
        private const val TAG = "DailyValueListActivity"
        /**
         * The fragment manager tag under which the date picker dialog is shown.
         */
        private const val TAG_DATE_PICKER_DIALOG = "1130"
    }
}
