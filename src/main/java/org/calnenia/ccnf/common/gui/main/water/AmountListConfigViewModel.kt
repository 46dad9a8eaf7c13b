/*
 * Holds the user's preset water amounts as AmountWrapper items, stored in milliliters, and keeps
 * them in sync with preferences. The getItems extension loads the list synchronously at
 * construction. Adding takes two steps. addNewItem opens a numeric dialog labelled with the unit
 * for the current unit system, and the activity passes the confirmed text back to addNewAmount.
 * That method converts the text to milliliters, rejects invalid or duplicate values, then appends
 * and saves. The fragment also calls saveCurrentListToPreferences after moves and removals.
 */
package org.calnenia.ccnf.common.gui.main.water

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.View
import androidx.lifecycle.MutableLiveData
import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.enums.SnackbarType
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.app.EditTextDialogFragment
import org.calnenia.android.common.util.KeyboardUtil
import org.calnenia.android.common.util.NumberParserUtil
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity
import org.calnenia.ccnf.common.gui.util.listconfig.AbstractListConfigActivity
import org.calnenia.ccnf.common.gui.util.listconfig.AbstractListConfigViewModel
import org.calnenia.ccnf.common.io.data.VolumeUnit
import org.calnenia.ccnf.common.io.prefs.UnitSystem
import org.calnenia.ccnf.common.logic.main.AmountWrapper
import app.dataload.UnitConverter

class AmountListConfigViewModel(activity: AbstractNavDrawerActivity) : AbstractListConfigViewModel<Double, AmountWrapper>(activity, activity.getItems()) {

    override val maxNumberOfItems: Int
        get() = NUM_MAX_ITEMS

    override fun triggerAsyncItemsInit(activity: AbstractNavDrawerActivity, itemsLiveData: MutableLiveData<MutableList<AmountWrapper>>) {
        // empty
    }

    override fun addNewItem(activity: AbstractListConfigActivity<Double, AmountWrapper, out AbstractListConfigViewModel<Double, AmountWrapper>>) {
        // Without preferences no dialog is shown.
        val mCcnfPrefs = activity.appContext.preferences ?: return
        val unitSystem = mCcnfPrefs.getUnitSystem(activity)
        // Metric maps to milliliters, imperial to imperial fluid ounces, and any other unit system
        // to US fluid ounces; addNewAmount repeats this mapping to read the entered number in the
        // same unit.
        val suggestedUnit: VolumeUnit =
            when (unitSystem) {
                UnitSystem.METRIC -> VolumeUnit.MILLILITER
                UnitSystem.IMPERIAL -> VolumeUnit.IM_FLUID_OUNCE
                else -> VolumeUnit.US_FLUID_OUNCE
            }
        val arguments = Bundle()
        arguments.putLong("callerKey", 1076L)
        arguments.putString("titleString", activity.getString(R.string.water_input_amount_new))
        arguments.putString("messageString", "$suggestedUnit:")
        arguments.putInt("inputType", InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER)
        val editTextDialog = EditTextDialogFragment()
        editTextDialog.arguments = arguments
        try {
            editTextDialog.show(activity.supportFragmentManager, "1076")
        } catch (e: RuntimeException) {
            Log.e(TAG, "Display of new amount dialog failed", e)
        }
    }

    fun addNewAmount(activity: AbstractListConfigActivity<Double, AmountWrapper, out AbstractListConfigViewModel<Double, AmountWrapper>>, data: String) {
        // Hide keyboard only after a 200ms delay
        val listView = activity.findViewById<View>(android.R.id.list)
        executeOnGlobalLayoutDelayed(listView, AbstractCalneNiaActivity.DEFAULT_POST_DELAYED_DELAY) {
            KeyboardUtil.hideKeyboard(activity, listView)
        }

        // Trims spaces and control characters from both ends; blank input closes the dialog
        // silently, without an error message.
        val inputAmountStrTrimmed = data.trim { it <= ' ' }
        if (inputAmountStrTrimmed.isEmpty()) {
            return
        }
        val newItemVolume = try {
            NumberParserUtil.parseDoubleString(inputAmountStrTrimmed)
        } catch (e: NumberFormatException) {
            Log.e(TAG, "User entered invalid new amount: $inputAmountStrTrimmed")
            displayNewAmountErrorSnackbar(activity)
            return
        }
        // Zero and negative values are rejected, so 0 or -5 show the error snackbar.
        if (newItemVolume <= 0) {
            displayNewAmountErrorSnackbar(activity)
            return
        }

        val mCcnfPrefs = activity.appContext.preferences ?: return
        val unitSystem = mCcnfPrefs.getUnitSystem(activity)
        val suggestedUnit: VolumeUnit =
            when (unitSystem) {
                UnitSystem.METRIC -> VolumeUnit.MILLILITER
                UnitSystem.IMPERIAL -> VolumeUnit.IM_FLUID_OUNCE
                else -> VolumeUnit.US_FLUID_OUNCE
            }
        // A metric user entering 250 gets 250.0 ml; ounce entries are converted to their
        // milliliter value before storing.
        val volumeMl = UnitConverter.convertVolume(newItemVolume, suggestedUnit, VolumeUnit.MILLILITER)
        if (volumeMl <= 0) {
            displayNewAmountErrorSnackbar(activity)
            return
        }
        itemsLiveData.value?.also { items ->
            val currentAmounts: List<Double> = items.map { amount: AmountWrapper -> amount.wrapped }.toList()
            // Duplicates are detected by exact Double equality on milliliters, so entering 250
            // when 250.0 ml is present changes nothing and shows no message; a null list also adds
            // nothing.
            if (!currentAmounts.contains(volumeMl)) {
                items.add(AmountWrapper(activity, unitSystem, volumeMl))
                // Assigns a new ArrayList so observers receive a fresh list object rather than the
                // one just mutated.
                itemsLiveData.value = ArrayList(items)
                saveCurrentListToPreferences(activity)
                activity.invalidateOptionsMenu()
            }
        }
    }

    fun saveCurrentListToPreferences(activity: AbstractNavDrawerActivity) {
        // Writes the milliliter values in current list order. Nothing is written when the list or
        // the preferences are null, and the return statements exit this whole function from inside
        // the inline lambdas.
        itemsLiveData.value?.also { items ->
            val fullListOfAmounts = ArrayList<Double>()
            items.forEach { amount: AmountWrapper ->
                fullListOfAmounts.add(amount.wrapped)
            }
            fullListOfAmounts.toList().also {
                val mCcnfPrefs = activity.appContext.preferences ?: return
                mCcnfPrefs.setWaterInputAmountsMl(activity, it)
                return
            }
        }
    }

    private fun displayNewAmountErrorSnackbar(activity: Activity) {
        // Skipped while the activity is finishing.
        if (!activity.isFinishing) {
            val snackbar = Snackbar
                .with(activity)
                .type(SnackbarType.MULTI_LINE)
                .text(R.string.edit_error_volume)
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                .animation(true)
            SnackbarManager.show(snackbar, activity)
        }
    }

    private companion object {
        private const val TAG = "AmountListConfigViewModel"

        private const val NUM_MAX_ITEMS = 10

        /**
         * Rebuilds wrappers from the stored milliliter values in their stored order, using the
         * current unit system; without preferences the list starts empty.
         */
        private fun AbstractNavDrawerActivity.getItems(): MutableList<AmountWrapper> {
            val mCcnfPrefs = this.appContext.preferences ?: return mutableListOf()
            val unitSystem = mCcnfPrefs.getUnitSystem(this)
            val fullListOfAmounts = mCcnfPrefs.getWaterInputAmountsMl(this)
            val tmpAmounts = mutableListOf<AmountWrapper>()
            fullListOfAmounts.mapTo(tmpAmounts) { amountMl: Double ->
                AmountWrapper(this, unitSystem, amountMl)
            }
            return tmpAmounts
        }
    }
}
