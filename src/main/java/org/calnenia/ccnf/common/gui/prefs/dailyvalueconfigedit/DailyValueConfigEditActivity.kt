/*
 * Runs the screen for adding or editing a daily value config, while a view model made from the
 * intent extras and app preferences holds the state and does the work. The activity watches three
 * streams from the view model. The edit-mode flag sets the toolbar title and the delete item,
 * messages are shown as snackbars, and a finish signal closes the screen now or after a delay.
 * Deleting asks for confirmation in a yes/no dialog, whose positive answer comes back through
 * onClick and calls the view model. Without one of the three listed pro features, the activity
 * closes at once.
 */
package org.calnenia.ccnf.common.gui.prefs.dailyvalueconfigedit

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.enums.SnackbarType
import org.calnenia.android.common.app.AlertYesNoDialogFragment
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity
import org.calnenia.ccnf.common.logic.characters.FeatureEnum
import dialog.DialogClickListener

class DailyValueConfigEditActivity : AbstractNavDrawerActivity(), DialogClickListener {

    /**
     * Created lazily on first use, with this activity as owner, empty default args, the
     * application, the intent extras and the preferences.
     */
    private val viewModel: DailyValueConfigEditViewModel by viewModels {
        val defaultArgs = Bundle()
        val application = this.application
        val intentExtras = intent.extras
        val preferences = appContext.preferences
        DailyValueConfigEditViewModelFactory(
            this, defaultArgs, application, intentExtras, preferences
        )
    }

    override fun checkPurineTestPeriod(): Boolean {
        return true
    }

    /**
     * This screen has no ad unit and no banner ads, and there is no date to pass to the next
     * activity.
     */
    override fun getAdMobUnitId(): Nothing? {
        return null
    }

    override fun getMainLayoutId(): Int {
        return R.id.mainLayout
    }

    override fun getDateForNextActivity(): Long {
        return 0L
    }

    override fun supportsBannerAds(): Boolean {
        return false
    }

    private fun checkForFinish(timeInMillis: Long) {
        // 0 finishes at once, a positive value finishes after that many milliseconds on the main
        // thread, and a negative value is ignored.
        if (timeInMillis == 0L) {
            finish()
            return
        }
        if (timeInMillis > 0L) {
            Handler(Looper.getMainLooper()).postDelayed({ finish() }, timeInMillis)
        }
    }

    private fun displaySnackbar(msg: String?) {
        // A null message shows nothing.
        if (msg == null) {
            return
        }
        SnackbarManager.show(
            Snackbar.with(this@DailyValueConfigEditActivity)
                .type(SnackbarType.MULTI_LINE).text(msg)
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true),
            this
        )
    }

    private fun pressedDeleteButton() {
        // Deleting is only possible in edit mode; if the mode is null or false, the call does
        // nothing.
        if (viewModel.isEditMode.value != true) {
            return
        }
        val bundle = Bundle()
        // The same key is used as the dialog's caller key and its fragment tag, and onClick
        // matches on it.
        bundle.putLong("callerKey", DELETE_DIALOG_KEY)
        bundle.putString("titleString", getString(R.string.prefs_daily_value_delete_title))
        bundle.putString("messageString", getString(R.string.prefs_daily_value_delete_message))
        val fragment = AlertYesNoDialogFragment()
        fragment.arguments = bundle
        try {
            fragment.show(supportFragmentManager, DELETE_DIALOG_KEY.toString())
        } catch (e: RuntimeException) {
            Log.e(TAG, "Display of dialog failed", e)
        }
    }

    @Suppress("SameParameterValue")
    private fun updateToolbarTitle(editMode: Boolean) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            if (editMode) {
                toolbar.setTitle(R.string.prefs_daily_value_title_edit)
            } else {
                toolbar.setTitle(R.string.prefs_daily_value_title_add)
            }
        }
    }

    override fun onClick(callerKey: Long, dialog: DialogInterface, which: Int) {
        if (callerKey == DELETE_DIALOG_KEY && DialogInterface.BUTTON_POSITIVE == which) {
            // Only the positive button of the delete dialog deletes; every other key and button
            // goes to the superclass.
            viewModel.deleteConfig(this)
        } else {
            super.onClick(callerKey, dialog, which)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        devLog(TAG, "onCreate")
        setContentView(R.layout.daily_value_config_edit_activity)
        // The result is set to OK first, so the caller gets OK even when the pro check below
        // closes the activity.
        setResult(Activity.RESULT_OK)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            toolbar.setTitle(R.string.prefs_daily_value_title_add)
            setSupportActionBar(toolbar)
        }
        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout)

        // Returning here comes before the first access to viewModel, so the view model is never
        // created on this path.
        if (!appContext.isProVersion(
                this, FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO
            )) {
            finish()
            return
        }

        // getting/observing view model
        viewModel.isEditMode.observe(this) { isEdit ->
            updateToolbarTitle(isEdit)
            // Makes onPrepareOptionsMenu run again, so the delete item follows the edit mode.
            invalidateOptionsMenu()
        }
        viewModel.snackbarMessage.observe(this) { msg ->
            displaySnackbar(msg)
        }
        viewModel.finishSignal.observe(this) { timeInMillis ->
            checkForFinish(timeInMillis)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.daily_value_config_edit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle gets the item first, so the home button opens or closes the drawer.
        if (this.navDrawerToggle?.onOptionsItemSelected(item) == true) {
            return true
        }
        if (item.itemId == R.id.deleteButton) {
            try {
                pressedDeleteButton()
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "Exception while deleting daily value config", e)
            }
            // The delete item counts as handled even when an exception was logged.
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val navDrawerOpen = this.isNavDrawerOpen
        val editMode = viewModel.isEditMode.value ?: false

        val deleteMenuItem = menu.findItem(R.id.deleteButton)
        if (deleteMenuItem != null) {
            // The delete item shows only in edit mode while the drawer is closed; a null edit mode
            // counts as false.
            deleteMenuItem.isVisible = (!navDrawerOpen) && editMode
        }

        return super.onPrepareOptionsMenu(menu)
    }

    private companion object {
        private const val TAG = "DailyValueConfigEditActivity"
        private const val DELETE_DIALOG_KEY = 1126L
    }

}
