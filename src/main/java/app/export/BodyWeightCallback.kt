/*
 * Turns a loaded body weight into the weight figures for one day's export and starts the next load
 * in the chain. The data layer calls onSuccess with a BodyWeight, and handleBodyWeight derives
 * weightKg and a training energy basis from it. Both go, with the other export settings, into a
 * DayLoadCallback, and DaySummaryCalculator.checkDayEmpty is then asked about the date.
 * Cancellation and failure pass straight to the outer callback, which gets the day's item list at
 * the end of the chain.
 */
package app.export

import app.myday.DaySummaryCalculator
import energy2.ReferenceCriteriaTable
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.data.JobActivity
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem

/**
 * Handles reading of the body weight for the export.
 *
 */
internal class BodyWeightCallback(
    private val exportThread: ExportThread,
    private val callback: IDataAccessCallback<List<Any>>,
    private val preferences: CcnfPreferences,
    private val date: DateNoTime,
    private val edition: CcnfEdition,
    private val jobActivity: JobActivity?,
    private val context: ICcnfAppContext,
    private val fakeExpressEnergyFoodId: Long,
    private val fakeExpressLegacyEnergyFoodId: Long,
    private val wwPointsSystem: WwPointsSystem?,
    private val carbsIncludeFiber: Boolean,
    private val oxalicAcidTrafficLight: Boolean,
    private val fakeExpressSportId: Long,
    private val considerBEN4Trainings: Boolean,
) : IDataAccessCallback<Any?> {
    /**
     * Apart from the outer callback, every constructor value is only forwarded to DayLoadCallback;
     * the only values worked out here are weightKg and trainingEnergyBasisWeightKg.
     */
    fun handleBodyWeight(bodyWeight: BodyWeight) {
        // This runs after an asynchronous weight load, so the activity may already be finishing;
        // in that case the chain ends with onCancelled and nothing is computed or loaded.
        if (exportThread.activity.isFinishing) {
            callback.onCancelled()
            return
        }

        // Calculate weight for energy estimate
        var weightKg = bodyWeight.weightKg
        // A weight under 0.1 kg counts as missing and becomes 75.0 kg, so a stored 0.0 gives 75.0
        // while 0.1 is kept.
        if (weightKg < 0.1) {
            weightKg = 75.0
        }
        var trainingEnergyBasisWeightKg = weightKg
        // Unless the preference asks for body weight, the training basis comes from the reference
        // criteria energy for this weight rather than from the weight itself.
        if (!preferences.isWeightForTrainingEnergy(exportThread.activity)) {
            val criteria = ReferenceCriteriaTable(
                exportThread.activity,
                weightKg,
                0.0,
                true,
                preferences
            )
            val kJperDay = criteria.energy
            // The daily energy is divided by 24; for example, 8400 kJ per day gives a basis of
            // 350.0.
            trainingEnergyBasisWeightKg = kJperDay / 24.0
            // Energy below 2.4 kJ per day gives a basis under 0.1, and then the body weight,
            // already at least 0.1 here, is used instead.
            if (trainingEnergyBasisWeightKg < 0.1) { // Fall back to body weight
                if (weightKg < 0.1) {
                    weightKg = 75.0
                }
                trainingEnergyBasisWeightKg = weightKg
            }
        }

        // weightKg and the training basis travel separately; DayLoadCallback passes the second one
        // on as its energyWeightKg.
        val dayCallback = DayLoadCallback(
            exportThread,
            callback,
            jobActivity,
            date,
            context,
            weightKg,
            preferences,
            fakeExpressEnergyFoodId,
            fakeExpressLegacyEnergyFoodId,
            wwPointsSystem,
            carbsIncludeFiber,
            edition,
            oxalicAcidTrafficLight,
            trainingEnergyBasisWeightKg,
            fakeExpressSportId,
            considerBEN4Trainings
        )
        // dayCallback receives the Boolean answer of this check through its onSuccess and carries
        // the chain on from there.
        DaySummaryCalculator.checkDayEmpty(
            exportThread.activity,
            dayCallback,
            date,
            edition,
            true
        )
    }

    override fun callOnSuccessFromUiThread(): Boolean {
        return false
    }

    override fun onCancelled() {
        callback.onCancelled()
    }

    override fun onFailure(error: IDataAccessError) {
        callback.onFailure(error)
    }

    /**
     * The result must be a BodyWeight; a null or any other type makes the cast throw.
     */
    override fun onSuccess(result: Any?) {
        handleBodyWeight(result as BodyWeight)
    }
}
