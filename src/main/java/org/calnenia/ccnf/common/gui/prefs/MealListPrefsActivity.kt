/*
 * Hosts the meal list preferences inside the navigation drawer and handles adding, editing and
 * resetting meals. One result launcher is registered in onCreate; this class uses it for adds and
 * MealListAdapter uses it for edits. Every returning result and every resume posts
 * UpdateListEvent(true) on the default EventBus. A new meal is proposed over the longest free gap
 * between configured meals. A yes/no dialog guards the reset, which stores the default MealConfig
 * and posts UpdateListEvent(false).
 */
package org.calnenia.ccnf.common.gui.prefs

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import dialog.DialogClickListener
import java.util.ArrayList
import org.calnenia.android.common.app.AlertYesNoDialogFragment
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity
import org.calnenia.ccnf.common.io.prefs.Meal
import org.calnenia.ccnf.common.io.prefs.MealConfig
import org.calnenia.ccnf.common.logic.characters.FeatureEnum
import org.greenrobot.eventbus.EventBus

class MealListPrefsActivity : AbstractNavDrawerActivity(), DialogClickListener {
    /**
     * Lateinit and set in onCreate, because AndroidX rejects registration once the activity is
     * started.
     */
    lateinit var addOrEditMealResult: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        devLog(TAG, "onCreate")
        // The result itself is ignored: any return, saved or cancelled, refreshes the menu and
        // reloads the list.
        addOrEditMealResult = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            androidx.activity.result.ActivityResultCallback { result: ActivityResult -> invalidateOptionsMenu(); EventBus.getDefault().post(UpdateListEvent(true)) })
        setContentView(R.layout.meal_list_activity)
        val toolbar = findViewById<Toolbar?>(R.id.toolbar)
        if (toolbar != null) {
            val tv = toolbar.findViewById<TextView?>(R.id.toolbar_title)
            if (tv != null) {
                tv.setText(R.string.prefs_meal_category)
            }
            this.setSupportActionBar(toolbar)
            val ab = this.getSupportActionBar()
            if (ab != null) {
                ab.setDisplayShowTitleEnabled(false)
            }
        }
        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle is asked first, so the home button operates the drawer before the base
        // class sees the item.
        val toggle = this.navDrawerToggle
        if (toggle != null && toggle.onOptionsItemSelected(item)) {
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().post(UpdateListEvent(true))
    }

    /**
     * Builds free gaps within 0–1440 minutes by walking meals in stored order, so it relies on
     * them being sorted by time; meals with start and end both 0 are skipped. A gap counts only
     * when startTime - 1 > last. Example: meals 420–480 and 720–780 give gaps 0–420, 480–720 and
     * 780–1440, and the 660-minute tail wins. Ties go to the later gap, since only a strictly
     * shorter one is skipped. A single meal 0–1440 leaves no gap and yields null.
     */
    private fun getLongestNonMeal(): Meal? {
        val prefs = getAppContext().getPreferences()
        val mealConfig = prefs.getMealConfig(this)
        var last = 0
        val freeTimes: MutableList<Meal> = ArrayList<Meal>()
        for (meal in mealConfig.getMeals()) {
            val startTime = meal.getStartTime()
            val endTime = meal.getEndTime()
            if (!(startTime == 0 && endTime == 0)) {
                if (startTime - 1 > last) {
                    val nonMeal = Meal()
                    nonMeal.setStartTime(last)
                    nonMeal.setEndTime(startTime)
                    freeTimes.add(nonMeal)
                }
                last = endTime
            }
        }
        // The time from the last meal's end to midnight counts as a gap too.
        if (last < 24 * 60) {
            val nonMeal = Meal()
            nonMeal.setStartTime(last)
            nonMeal.setEndTime(24 * 60)
            freeTimes.add(nonMeal)
        }
        var longestNonMeal: Meal? = null
        for (nonMeal in freeTimes) {
            if (longestNonMeal != null) {
                val longestMealDuration = longestNonMeal.getEndTime() - longestNonMeal.getStartTime()
                val duration = nonMeal.getEndTime() - nonMeal.getStartTime()
                if (duration < longestMealDuration) {
                    continue
                }
            }
            longestNonMeal = nonMeal
        }
        return longestNonMeal
    }

    /**
     * Returns silently when finishing or when 10 meals exist; without a pro feature it shows the
     * matching snackbar instead.
     */
    fun pressedAddButton() {
        if (this.isFinishing()) {
            return
        }
        val maxMeals = 10
        val prefs = getAppContext().getPreferences()
        val mealConfig = prefs.getMealConfig(this)
        if (mealConfig.getMeals().size >= maxMeals) {
            return
        }
        if (!getAppContext()
                .isProVersion(
                    this,
                    FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                    FeatureEnum.FEATURE_WORLD_PRO,
                    FeatureEnum.FEATURE_PURINE2_PRO
                )
        ) {
            if (CcnfEdition.FULL == getAppContext().getEdition()) {
                displayProPlatinumVersionWarningSnackbar()
            } else {
                displayProVersionWarningSnackbar()
            }
            return
        }
        val mealSuggestion = Meal()
        val longestNonMeal = this.getLongestNonMeal()
        // With no free gap the suggestion falls back to 0–1.
        if (longestNonMeal == null) {
            mealSuggestion.setStartTime(0)
            mealSuggestion.setEndTime(1)
        } else {
            mealSuggestion.setStartTime(longestNonMeal.getStartTime())
            mealSuggestion.setEndTime(longestNonMeal.getEndTime())
        }
        val intent = Intent(this, AddMealActivity::class.java)
        intent.putExtra("extraMeal", mealSuggestion)
        addOrEditMealResult.launch(intent)
        cancelSnackbar()
    }

    fun pressedResetButton() {
        // The key travels in the arguments and doubles as the fragment tag; onClick uses it to
        // recognise this dialog.
        val callerKey: Long = CALLER_KEY_RESET_MEAL_CONFIG
        val args = Bundle()
        args.putLong("callerKey", callerKey)
        args.putString("titleString", getString(R.string.prefs_meal_list_reset_title))
        args.putString("messageString", getString(R.string.prefs_meal_list_reset_text))
        val f = AlertYesNoDialogFragment()
        f.setArguments(args)
        // If show throws, the error is logged and no dialog appears.
        try {
            f.show(getSupportFragmentManager(), callerKey.toString())
        } catch (e: RuntimeException) {
            Log.e(TAG, "Display of dialog failed", e)
            // Display failed.
        }
    }

    override fun onClick(callerKey: Long, dialog: DialogInterface, which: Int) {
        // Only a positive answer to the reset dialog acts; other keys or buttons go to the base
        // class.
        if (callerKey == CALLER_KEY_RESET_MEAL_CONFIG && DialogInterface.BUTTON_POSITIVE == which) {
            val defaultConfig = MealConfig.createDefaultMealConfig(this)
            val prefs = getAppContext().getPreferences()
            prefs.setMealConfig(this, defaultConfig)
            invalidateOptionsMenu()
            // Posted with false, unlike the refreshes after resume or a returned result, so the
            // scroll position is not restored.
            EventBus.getDefault().post(UpdateListEvent(false))
        } else {
            super.onClick(callerKey, dialog, which)
        }
    }

    /**
     * Fixed answers to base-class hooks: banner ads off, no ad unit id, interstitials suppressed
     * and 0 as the next-activity date.
     */
    override fun checkPurineTestPeriod(): Boolean {
        return true
    }

    override fun supportsBannerAds(): Boolean {
        return false
    }

    override fun getAdMobUnitId(): Nothing? {
        return null
    }

    override fun suppressInterstitialDisplay(): Boolean {
        return true
    }

    override fun getDateForNextActivity(): Long {
        return 0
    }

    override fun getMainLayoutId(): Int {
        return R.id.mainLayout
    }

    /**
     * Its flag tells the list reload whether to keep the scroll position.
     */
    data class UpdateListEvent(
        val restoreScrollPosition: Boolean
    )

    companion object {
        private val TAG: String = "MealListPrefsActivity"

        /**
         * Identifies the reset dialog, both as its tag and in onClick.
         */
        private val CALLER_KEY_RESET_MEAL_CONFIG: Long = 1090
    }
}
