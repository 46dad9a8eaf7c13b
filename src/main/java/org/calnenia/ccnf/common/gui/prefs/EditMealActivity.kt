/*
 * Lets the user edit or delete one meal of the stored meal config, building on the add-meal
 * screen, with the meal picked by the "extraIndex" intent extra. initValuesFromExtras checks that
 * index and finishes the activity when it is missing or out of range. saveCandidate writes the
 * candidate back into that slot. The delete button opens a yes/no dialog, and its positive answer
 * comes back through onClick, which removes the meal, returns a result with "extraDelete" and
 * "extraIndex", and finishes. The index is kept across recreation through the saved instance
 * state.
 */
package org.calnenia.ccnf.common.gui.prefs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.BadParcelableException
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import activity.MealResolver
import dialog.DialogClickListener
import org.calnenia.android.common.app.AlertYesNoDialogFragment
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.io.prefs.MealConfig

class EditMealActivity : AddMealActivity(), DialogClickListener {
    /**
     * Put between the delete prompt and the meal name so that the name shows on its own line in
     * the dialog.
     */
    private val systemLineSeparator = System.lineSeparator()

    private val keyMealIndex = "mealIndex"

    /**
     * -1 marks an index that is missing or invalid; each use reloads the config and checks the
     * index against the current list size.
     */
    private var mealIndex = -1

    override val layoutId: Int
        get() = R.layout.edit_meal_activity

    override val titleResourceId: Int
        get() = R.string.prefs_meal_edit_title

    override fun initValuesFromExtras() {
        super.initValuesFromExtras()

        // The super call may already have finished the activity, and then the extras are not read.
        if (isFinishing) {
            return
        }

        intent?.extras?.let { extras ->
            mealIndex = extras.getInt("extraIndex", -1)
        }

        // An absent extra falls back to the default -1 and lands here.
        if (mealIndex < 0) {
            Log.e(TAG, "No meal index from extras!")
            finish()
            return
        }

        val mealConfig: MealConfig = appContext.preferences.getMealConfig(this)

        // For example, with 3 stored meals an index of 3 is rejected.
        if (mealIndex >= mealConfig.meals.size) {
            Log.e(TAG, "Invalid meal index from extras!")
            finish()
            return
        }
    }

    /**
     * Read by EditMealFragment for its collision check.
     */
    val candidateIndex: Int
        get() = mealIndex

    /**
     * Handles only the positive button of the dialog shown with caller key 1089, and only while
     * the candidate is not rest-of-day; every other click goes to the superclass.
     */
    override fun onClick(callerKey: Long, dialog: DialogInterface, which: Int) {
        if ((callerKey == 1089L) && (DialogInterface.BUTTON_POSITIVE == which) &&
            !MealResolver.isRestOfDay(getCandidate())) {
            val mealConfig = appContext.preferences.getMealConfig(this)
            // The config is reloaded and the bounds are checked again, since the stored list may
            // have changed after initValuesFromExtras ran.
            if ((mealIndex >= 0) && (mealIndex < mealConfig.meals.size)) {
                mealConfig.meals.removeAt(mealIndex)
                appContext.preferences.setMealConfig(this, mealConfig)

                val resultIntent = Intent()
                resultIntent.putExtra("extraDelete", true)
                resultIntent.putExtra("extraIndex", mealIndex)
                setResult(Activity.RESULT_OK, resultIntent)

                if (!isFinishing) {
                    Toast.makeText(this, R.string.prefs_meal_edit_delete_success, Toast.LENGTH_SHORT).show()
                }
            } else {
                //mealIndex is invalid: report a deletion with index -1
                val resultIntent = Intent()
                resultIntent.putExtra("extraDelete", true)
                resultIntent.putExtra("extraIndex", -1)
                setResult(Activity.RESULT_OK, resultIntent)
            }

            finish()
            return
        }

        super.onClick(callerKey, dialog, which)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        devLog(TAG, "onCreate")
        super.onCreate(savedInstanceState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Failures in restoring the superclass state are only logged, so the meal index below is
        // still restored; an absent key gives -1.
        try {
            super.onRestoreInstanceState(savedInstanceState)
        } catch (e: BadParcelableException) {
            Log.e(TAG, "super.onRestoreInstanceState(...) failed", e)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "super.onRestoreInstanceState(...) failed", e)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "super.onRestoreInstanceState(...) failed", e)
        }

        mealIndex = savedInstanceState.getInt(keyMealIndex, -1)
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putInt(keyMealIndex, mealIndex)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun pressedDeleteButton() {
        // A rest-of-day meal gets no dialog, so pressing delete does nothing.
        if (!MealResolver.isRestOfDay(getCandidate())) {
            val deleteMsg = getString(R.string.prefs_meal_edit_delete_message)
            val lineSep = systemLineSeparator
            val nameText = getCandidate().name
            AlertYesNoDialogFragment().apply {
                arguments = Bundle().apply {
                    putLong("callerKey", 1089L)
                    putString("titleString", this@EditMealActivity.getString(R.string.prefs_meal_edit_delete_title))
                    putString("messageString", deleteMsg + lineSep + nameText)
                }

                try {
                    // The tag is the caller key as text; a RuntimeException from show is logged
                    // instead of ending the activity.
                    show(supportFragmentManager, "${1089L}")
                } catch (e: RuntimeException) {
                    Log.e(TAG, "Display of dialog failed", e)
                }
            }
        }
    }

    override fun saveCandidate() {
        val mealConfig = appContext.preferences.getMealConfig(this)
        // An out-of-range index saves nothing. Otherwise the slot is replaced in place, then the
        // db times of all meals are recalculated and the config is normalized before it is stored.
        if ((mealIndex >= 0) && (mealIndex < mealConfig.meals.size)) {
            mealConfig.meals[mealIndex] = getCandidate()
            mealConfig.calcDbTimesOfAllMeals()
            MealResolver.normalizeMealConfig(mealConfig)
            appContext.preferences.setMealConfig(this, mealConfig)
        }
    }

    companion object {
        private const val TAG = "EditMealActivity"
    }
}
