/*
 * Runs the screen that adds a meal time slot: it holds a candidate Meal, lets the user set start
 * and end times through one shared time picker, and appends the candidate to the stored meal
 * configuration. A fragment exchanges data with it over EventBus. A TransferDataEvent asks
 * subscribers to copy the form into the candidate and report the first validation error. A sticky
 * DisplayMealEvent asks them to redraw from the candidate. The candidate comes from the launching
 * intent and is kept across recreation in the saved-state bundle. Creation ends in finish() when
 * no meal arrives or the pro check fails.
 */
package org.calnenia.ccnf.common.gui.prefs

import android.annotation.SuppressLint
import android.app.TimePickerDialog
import android.content.Intent
import android.os.BadParcelableException
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TimePicker

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar

import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.enums.SnackbarType

import activity.MealResolver

import org.calnenia.android.common.app.TimePickerDialogFragment
import org.calnenia.android.common.util.KeyboardUtil
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity
import org.calnenia.ccnf.common.io.prefs.Meal
import org.calnenia.ccnf.common.logic.characters.FeatureEnum

import org.greenrobot.eventbus.EventBus

@Suppress("UsePropertyAccessSyntax", "unused")
open class AddMealActivity : AbstractNavDrawerActivity(), TimePickerDialog.OnTimeSetListener {
    /**
     * Bundle key that onSaveInstanceState writes the candidate under and onRestoreInstanceState
     * reads back.
     */
    private val keyMealCandidate = "mealCandidate"
    /**
     * Meal being edited. It is set from the intent extras, from restored state, or lazily by
     * getCandidate.
     */
    private var candidate: Meal? = null
    /**
     * Records which button opened the shared time picker, so onTimeSet knows whether the picked
     * time is the start or the end.
     */
    private var timePickerForStart = false

    override fun checkPurineTestPeriod(): Boolean {
        return true
    }

    override fun getAdMobUnitId(): Nothing? {
        return null
    }

    override fun supportsBannerAds(): Boolean {
        return false
    }

    override fun getDateForNextActivity(): Long {
        return 0
    }

    /**
     * Hides the soft keyboard attached to the name field. It does nothing once the activity is
     * finishing.
     */
    @SuppressLint("WrongConstant")
    private fun hideKeyboard() {
        if (!this.isFinishing) {
            val mealNameEditText = findViewById<View>(R.id.nameEditText)
            KeyboardUtil.hideKeyboard(this, mealNameEditText)
        }
    }

    /**
     * Open so subclasses can supply another layout. onCreate inflates it before looking up the
     * toolbar and drawer views, so those ids must exist in it.
     */
    protected open val layoutId: Int
        get() = R.layout.add_meal_activity

    override fun getMainLayoutId(): Int {
        return R.id.mainLayout
    }

    protected open val titleResourceId: Int
        get() = R.string.prefs_meal_add_title

    /**
     * The screen needs a Meal in the "extraMeal" extra. Without extras, or with a null value, it
     * logs and finishes, although onCreate still runs to its end.
     */
    protected open fun initValuesFromExtras() {
        val extras = this.intent.extras
        if (extras != null) {
            this.candidate = extras.getSerializable("extraMeal") as Meal?
        }
        if (this.candidate == null) {
            Log.e("AddMealActivity", "No meal from extras!")
            this.finish()
        }
    }

    /**
     * Never returns null. If no candidate is set yet, it creates an empty Meal and keeps it, so
     * later calls share the same object.
     */
    fun getCandidate(): Meal {
        if (this.candidate == null) {
            this.candidate = Meal()
        }
        return this.candidate!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        devLog("AddMealActivity", "onCreate")
        this.setContentView(this.layoutId)
        val toolbar: Toolbar? = this.findViewById(R.id.toolbar)
        if (toolbar != null) {
            toolbar.setTitle(this.titleResourceId)
            this.setSupportActionBar(toolbar)
        }
        // Runs before initValuesFromExtras, so the drawer is set up even when the missing-meal
        // path finishes the activity.
        this.initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout)
        this.initValuesFromExtras()
        val appContext = appContext
        // Closes the screen when isProVersion reports false for this set of features.
        if (!appContext.isProVersion(
                this,
                *arrayOf(
                    FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                    FeatureEnum.FEATURE_WORLD_PRO,
                    FeatureEnum.FEATURE_PURINE2_PRO
                )
            )
        ) {
            this.finish()
        }
    }

    /**
     * The drawer toggle may consume the item first, for example the home button opening the
     * drawer; otherwise default handling applies.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val navDrawerToggle: ActionBarDrawerToggle? = this.navDrawerToggle
        return navDrawerToggle != null && navDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)
    }

    /**
     * Failures in restoring the superclass state are logged and swallowed so the candidate can
     * still be restored. Only a Meal value replaces the candidate; anything else keeps the one
     * from the extras.
     */
    override fun onRestoreInstanceState(state: Bundle) {
        try {
            super.onRestoreInstanceState(state)
        } catch (e: BadParcelableException) {
            Log.e("AddMealActivity", "super.onRestoreInstanceState(...) failed", e)
        } catch (e: IllegalStateException) {
            Log.e("AddMealActivity", "super.onRestoreInstanceState(...) failed", e)
        } catch (e: IllegalArgumentException) {
            Log.e("AddMealActivity", "super.onRestoreInstanceState(...) failed", e)
        }
        val saved = state.getSerializable(this.keyMealCandidate)
        if (saved is Meal) {
            this.candidate = saved
        }
    }

    override fun onResume() {
        super.onResume()
        // Posted sticky so a subscriber that registers, or creates its view, later still receives
        // it. displayMeal removes it once it has drawn.
        EventBus.getDefault().postSticky(DisplayMealEvent())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Copies the form edits into the candidate before it is serialized. Any validation error
        // set on the event is ignored here.
        EventBus.getDefault().post(TransferDataEvent())
        outState.putSerializable(this.keyMealCandidate, this.getCandidate())
        super.onSaveInstanceState(outState)
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        // Negative values are dropped with no redraw. Otherwise the time becomes minutes since
        // midnight, e.g. 13:45 gives 13 * 60 + 45 = 825.
        if (hourOfDay >= 0 && minute >= 0) {
            val timeOfDay = hourOfDay * 60 + minute
            // start and end must not both be midnight
            if (this.timePickerForStart) {
                if (timeOfDay == 0 && this.getCandidate().getEndTime() == 0) {
                    SnackbarManager.show(
                        Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(
                            R.string.prefs_meal_add_error_forbidden
                        ).duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), this
                    )
                } else {
                    this.getCandidate().setStartTime(timeOfDay, false)
                }
            } else if (timeOfDay == 0 && this.getCandidate().getStartTime() == 0) {
                SnackbarManager.show(
                    Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(
                        R.string.prefs_meal_add_error_forbidden
                    ).duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), this
                )
            } else {
                this.getCandidate().setEndTime(timeOfDay, false)
            }
            // Redraws even after a rejected time, so the rows show the unchanged values.
            EventBus.getDefault().postSticky(DisplayMealEvent())
        }
    }

    /**
     * Empty here. The fragment calls it for the delete menu item, which it hides by default, so
     * subclasses supply the behaviour.
     */
    open fun pressedDeleteButton() {
    }

    /**
     * Copies the form into the candidate first, so a name typed so far survives the redraw that
     * follows onTimeSet. The current end minutes go to the dialog under "currentTime". A failed
     * show, for example after state was saved, is only logged.
     */
    fun pressedEditEndTimeButton(view: View) {
        EventBus.getDefault().post(TransferDataEvent())
        this.timePickerForStart = false
        val args = Bundle()
        args.putInt("currentTime", this.getCandidate().getEndTime())
        val frag = TimePickerDialogFragment()
        frag.arguments = args
        try {
            frag.show(this.supportFragmentManager, "1115")
        } catch (e: RuntimeException) {
            Log.e("AddMealActivity", "Display of dialog failed", e)
        }
    }

    /**
     * Same steps as the end-time button, but it sets the start flag and passes the current start
     * time under a different tag.
     */
    fun pressedEditStartTimeButton(view: View) {
        EventBus.getDefault().post(TransferDataEvent())
        this.timePickerForStart = true
        val args = Bundle()
        args.putInt("currentTime", this.getCandidate().getStartTime())
        val frag = TimePickerDialogFragment()
        frag.arguments = args
        try {
            frag.show(this.supportFragmentManager, "1114")
        } catch (e: RuntimeException) {
            Log.e("AddMealActivity", "Display of dialog failed", e)
        }
    }

    /**
     * Reads firstException right after posting. This relies on the main-thread subscriber being
     * called inline when the post comes from the main thread. If no subscriber is registered, the
     * event returns with no exception and the candidate is saved as it is.
     */
    fun pressedSaveButton(view: View) {
        this.hideKeyboard()
        val dte = TransferDataEvent()
        EventBus.getDefault().post(dte)
        if (dte.firstException is IllegalArgumentException) {
            if (!this.isFinishing) {
                SnackbarManager.show(
                    Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(
                        dte.firstException!!.message
                    ).duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), this
                )
            }
        } else {
            this.saveCandidate()
            // RESULT_OK is set even when saveCandidate left the configuration unchanged.
            this.setResult(RESULT_OK, Intent())
            this.finish()
        }
    }

    /**
     * Loads the configuration, appends the candidate, recalculates the stored times, normalizes,
     * and writes it back. If the list already holds 10 or more meals, the configuration is not
     * touched.
     */
    protected open fun saveCandidate() {
        val mealConfig = appContext.preferences.getMealConfig(this)
        // at most 10 meals are stored
        if (mealConfig.getMeals().size < 10) {
            mealConfig.getMeals().add(this.getCandidate())
            mealConfig.calcDbTimesOfAllMeals()
            MealResolver.normalizeMeals(mealConfig)
            appContext.preferences.setMealConfig(this, mealConfig)
        }
    }

    /**
     * Subscribers record the first validation error here. The poster inspects it after post()
     * returns.
     */
    class TransferDataEvent {
        /**
         * Null means no subscriber found an error.
         */
        var firstException: Throwable? = null
    }

    /**
     * Carries no data; it only asks subscribers to redraw from the candidate.
     */
    class DisplayMealEvent {
    }

    companion object {
        private const val TAG = "AddMealActivity"
    }
}
