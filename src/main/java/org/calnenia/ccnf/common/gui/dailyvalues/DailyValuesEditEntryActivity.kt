/*
 * Lets the user edit the daily values and the mood and comment of one date. All editable state
 * lives in DailyValuesEditViewModel, which is built from the launching intent's extras and the app
 * preferences, and the activity reads its currentDate and editMode. onCreate checks the pro
 * features, sets a cancelled result and then loads the current date's job activity, plus its daily
 * values in edit mode. The delete-confirmation and note dialogs report back through the onClick
 * overrides, which match the caller keys in the companion object and pass any other callback to
 * the base class. Picking a new date only takes effect when that date has no daily values yet.
 */
package org.calnenia.ccnf.common.gui.dailyvalues

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.bundle.BundleFactory
import com.fourmob.datetimepicker.date.DatePickerDialog
import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.enums.SnackbarType
import dialog.DialogCallbackListener
import java.util.Calendar
import org.calnenia.android.common.app.AlertYesNoDialogFragment
import org.calnenia.android.common.app.DatePickerDialogFragment
import org.calnenia.android.common.app.EditTextDialogFragment
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.util.DateFormatUtil
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.KeyboardUtil
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity
import org.calnenia.ccnf.common.io.data.DailyValue
import org.calnenia.ccnf.common.io.data.JobActivity
import org.calnenia.ccnf.common.io.data.Moods
import org.calnenia.ccnf.common.logic.characters.FeatureEnum
import app.ui.DailyValuesEditViewModel
import app.ui.DailyValuesEditViewModelFactory

/**
 * Activity for editing a daily values entry of the selected date.
 */
class DailyValuesEditEntryActivity :
    AbstractNavDrawerActivity(),
    DatePickerDialog.OnDateSetListener,
    DialogCallbackListener {

    /**
     * The view model is created lazily through createViewModelFactory on first access, which in
     * onCreate comes after setContentView, so intent extras and preferences are read at that
     * point.
     */
    private val viewModel: DailyValuesEditViewModel by viewModels { createViewModelFactory() }

    @Suppress("OverridingDeprecatedMember")
    override fun onClick(callerKey: Long, dialog: DialogInterface, which: Int) {
        // Only the positive button of the dialog keyed DELETE_ALL_ENTRIES deletes entries, and
        // every other key or button goes to the base class.
        if (callerKey == DELETE_ALL_ENTRIES && DialogInterface.BUTTON_POSITIVE == which) {
            viewModel.deleteAllEntries(this)
        } else {
            super.onClick(callerKey, dialog, which)
        }
    }

    @Suppress("OverridingDeprecatedMember")
    override fun onClick(callerKey: Long, dialog: DialogInterface?, which: Int, data: Any?) {
        // The note result is used only for the EDIT_COMMENT key, the positive button and String
        // data, so a null or non-text payload falls through to the base class.
        if (callerKey == EDIT_COMMENT && DialogInterface.BUTTON_POSITIVE == which && data is String) {
            // Characters with codes up to a space are trimmed from both ends, and the note is then
            // cut to 200 characters to match maxCharsInt, so a 250-character note keeps its first
            // 200.
            var note = data.trim { it <= ' ' }
            if (note.length > 200) {
                note = note.substring(0, 200)
            }
            viewModel.commitComment(note, this)
        } else {
            super.onClick(callerKey, dialog, which, data)
        }
    }

    /**
     * No ad unit is given, which matches supportsBannerAds returning false.
     */
    override fun getAdMobUnitId(): String? {
        return null
    }

    override fun getDateForNextActivity(): Long {
        return 0
    }

    override fun getMainLayoutId(): Int {
        return R.id.mainLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        devLog(TAG, "onCreate")
        setContentView(R.layout.daily_values_edit_entry_activity)
        // The screen closes at once unless at least one of the three listed features is available.
        if (!appContext.isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO)) {
            finish()
            return
        }
        val toolbar = findViewById<Toolbar?>(R.id.toolbar)
        if (toolbar != null) {
            toolbar.setTitle(R.string.prefs_daily_values_title)
            setSupportActionBar(toolbar)
        }
        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout)
        // The default result is cancelled with an empty intent, so leaving without a later result
        // reports cancellation.
        setResult(RESULT_CANCELED, Intent())
        // The factory must already have set currentDate, because the !! throws if it is null.
        val currentDate = viewModel.currentDate.value!!
        // Existing daily values are fetched only in edit mode, while job activity is loaded in
        // either mode.
        if (viewModel.editMode.value == true) {
            val dvCallback = object : IDataAccessCallback<List<DailyValue>> {
                override fun onSuccess(result: List<DailyValue>?) {
                    viewModel.onDailyValuesLoaded(result ?: emptyList())
                }

                override fun callOnSuccessFromUiThread(): Boolean {
                    return true
                }

                // Cancellation is ignored and leaves the view model unchanged.
                override fun onCancelled() {}

                override fun onFailure(error: IDataAccessError?) {
                    this@DailyValuesEditEntryActivity.handleDataAccessError(error)
                }
            }
            appContext.dataAccess.getDailyValues(this, dvCallback, currentDate)
        }
        loadJobActivity(currentDate)
        // The delete item depends on editMode, so each change rebuilds the menu through
        // onPrepareOptionsMenu.
        viewModel.editMode.observe(this) { editMode ->
            invalidateOptionsMenu()
        }
    }

    override fun supportsBannerAds(): Boolean {
        return false
    }

    /**
     * Fetches the mood and comment of a date, both on creation and after a date change is
     * accepted.
     */
    private fun loadJobActivity(date: DateNoTime) {
        val jaCallback = object : IDataAccessCallback<JobActivity> {
            override fun onSuccess(result: JobActivity?) {
                handleJobActivity(result)
            }

            override fun callOnSuccessFromUiThread(): Boolean {
                return true
            }

            override fun onCancelled() {}

            override fun onFailure(error: IDataAccessError?) {
                this@DailyValuesEditEntryActivity.handleDataAccessError(error)
            }
        }
        appContext.dataAccess.getJobActivity(this, jaCallback, date)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.daily_values_edit_entry, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun handleJobActivity(ja: JobActivity?) {
        // A missing job activity gives the UNKNOWN mood and an empty comment, so values from a
        // previously shown date are replaced rather than kept.
        val rawMood = if (ja != null) ja.moodId else Moods.UNKNOWN.getId()
        val comment = if (ja != null) ja.comment ?: "" else ""
        viewModel.restoreMoodAndComment(rawMood, comment)
    }

    private fun createViewModelFactory(): ViewModelProvider.Factory {
        // The default-args bundle is empty, and the intent extras reach the factory as a separate
        // argument.
        val defaultArgs = Bundle()
        val extras = intent.extras
        val preferences = appContext.preferences
        return DailyValuesEditViewModelFactory(this, defaultArgs, application, extras, preferences)
    }

    @Suppress("UNUSED_PARAMETER")
    fun pressedDateButton(view: View) {
        // The picker is opened at the view model's current date, passed as its getTime value.
        val dateBundle = BundleFactory.bundleOf("currentDate" to viewModel.currentDate.value!!.getTime())
        val newFragment = DatePickerDialogFragment()
        newFragment.arguments = dateBundle
        try {
            // A failure to show the dialog is only logged, and the DATE_SELECTION tag is not
            // checked by either onClick override.
            newFragment.show(supportFragmentManager, DATE_SELECTION.toString())
        } catch (e: RuntimeException) {
            Log.e(TAG, "Display of dialog failed", e)
        }
    }

    private fun pressedDeleteButton() {
        // This repeats the menu visibility rule, so the delete dialog cannot open outside edit
        // mode.
        if (viewModel.editMode.value != true) {
            return
        }

        val args = BundleFactory.bundleOf(
            "callerKey" to DELETE_ALL_ENTRIES,
            "titleString" to getString(R.string.daily_values_edit_entry_delete_title),
            "messageString" to getString(R.string.daily_values_edit_entry_delete_message))
        val dlg = AlertYesNoDialogFragment()
        dlg.arguments = args
        val tag = DELETE_ALL_ENTRIES.toString()
        try {
            dlg.show(supportFragmentManager, tag)
        } catch (e: RuntimeException) {
            Log.e(TAG, "Display of dialog failed", e)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun pressedEditNoteButton(view: View) {
        // Builds the date in full format for the %s-style placeholder of the note dialog's
        // message.
        val cal = Calendar.getInstance()
        cal.time = viewModel.currentDate.value!!.toDate()
        val dayFormat = ShortDateWithDayOfWeekFormat(this)
        val dfo = DateFormatUtil.getDateFormatOrder(this)
        val dateStr = DateFormatUtil.formatDate(dayFormat, DateFormatUtil.DateValueFormat.FULL, dfo, cal, false, false)
        // A null comment is treated as empty, and the trimmed text prefills the dialog.
        val comment = viewModel.comment.value ?: ""
        val note = comment.trim { it <= ' ' }
        val message = String.format(getString(R.string.list_consumptions_edit_note_text), dateStr)
        val args = BundleFactory.bundleOf(
            "callerKey" to EDIT_COMMENT,
            "titleString" to getString(R.string.list_consumptions_edit_note_title),
            "messageString" to message,
            "textString" to note,
            "multilineFlag" to true,
            "maxCharsInt" to 200)
        val dlg = EditTextDialogFragment()
        dlg.arguments = args
        try {
            dlg.show(supportFragmentManager, EDIT_COMMENT.toString())
        } catch (e: RuntimeException) {
            Log.e(TAG, "Display of note dialog failed", e)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun pressedNoteMoodCloseButton(view: View) {
        // Nothing to do here.
    }

    /**
     * Focus moves to the inner layout first, and commitChanges runs in the hideKeyboard callback,
     * so saving happens only after the keyboard step.
     */
    fun pressedSaveButton(view: View) {
        val mainLayout = findViewById<LinearLayout?>(R.id.innerMainLayout)
        mainLayout?.requestFocus()

        KeyboardUtil.hideKeyboard(this, view) { viewModel.commitChanges(this) }
    }

    override fun onDateSet(dialog: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // The calendar starts from now in the default time zone, and then the date fields are
        // replaced and the time is cleared to midnight. monthOfYear is zero-based as
        // Calendar.MONTH expects, so 0 means January.
        val calendar = Calendar.getInstance()
        calendar[Calendar.YEAR] = year
        calendar[Calendar.MONTH] = monthOfYear
        calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        val newDate = DateNoTime(calendar.time)
        val dvCallback = object : IDataAccessCallback<List<DailyValue>> {
            override fun onSuccess(result: List<DailyValue>?) {
                // When the chosen date already has entries, the date stays unchanged and a
                // snackbar is shown. Only a null or empty result moves currentDate and reloads the
                // job activity, and the new date's daily values are not passed to the view model
                // here.
                if (result != null && !result.isEmpty()) {
                    SnackbarManager.show(
                        Snackbar.with(this@DailyValuesEditEntryActivity)
                            .type(SnackbarType.MULTI_LINE)
                            .text(R.string.daily_values_edit_entry_override_date)
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            .animation(true), this@DailyValuesEditEntryActivity)
                } else {
                    viewModel.currentDate.value = newDate
                    loadJobActivity(newDate)
                }
            }

            override fun callOnSuccessFromUiThread(): Boolean {
                return true
            }

            override fun onCancelled() {}

            override fun onFailure(error: IDataAccessError?) {
                this@DailyValuesEditEntryActivity.handleDataAccessError(error)
            }
        }
        appContext.dataAccess.getDailyValues(this, dvCallback, newDate)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val drawerToggle = navDrawerToggle
        // The drawer toggle gets the first chance to consume the item.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true
        }
        return when (item.itemId) {
            R.id.deleteButton -> {
                // An IllegalArgumentException while opening the delete dialog is logged, and the
                // item is still reported as handled.
                try {
                    pressedDeleteButton()
                } catch (e: IllegalArgumentException) {
                    Log.e(TAG, "Exception while deleting daily values", e)
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val drawerOpen = isNavDrawerOpen()
        val editMode = viewModel.editMode.value == true

        val deleteButton = menu.findItem(R.id.deleteButton)
        // The delete item shows only in edit mode with the drawer closed, and a missing item is
        // skipped.
        deleteButton?.isVisible = !drawerOpen && editMode

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The caller keys are Long values, and their toString forms also serve as fragment tags.
     */
    private companion object {
        private const val TAG = "DailyValuesEditEntryActivity"

        /** Caller key of the note edit dialog. */
        private const val EDIT_COMMENT = 1102L

        /** Caller key of the delete confirmation dialog. */
        private const val DELETE_ALL_ENTRIES = 1127L

        /** Tag of the date picker dialog. */
        private const val DATE_SELECTION = 1128L
    }
}
