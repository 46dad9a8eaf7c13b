/*
 * Second stage of the single-day export chain. It starts the result list with the day's job
 * activity entry and, when the day check reports true, loads that day's consumptions and
 * trainings. The Boolean from the check arrives in onSuccess, and handleTrainingsLoaded builds the
 * list. A MealSummaryCallback then takes the loaded entries and completes that same list.
 * Cancellation and failure go straight to the outer callback.
 */
package app.export

import export.ExportJobActivity
import java.util.ArrayList
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.JobActivity
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem

internal class DayLoadCallback(
    private val exportThread: ExportThread,
    private val callback: IDataAccessCallback<List<Any>>,
    private val jobActivity: JobActivity?,
    private val date: DateNoTime,
    private val context: ICcnfAppContext,
    private val weightKg: Double,
    private val preferences: CcnfPreferences,
    private val fakeExpressEnergyFoodId: Long,
    private val fakeExpressLegacyEnergyFoodId: Long,
    private val wwPointsSystem: WwPointsSystem?,
    private val carbsIncludeFiber: Boolean,
    private val edition: CcnfEdition,
    private val oxalicAcidTrafficLight: Boolean,
    private val energyWeightKg: Double,
    private val fakeExpressSportId: Long,
    private val considerBEN4Trainings: Boolean,
) : IDataAccessCallback<Any?> {
    fun handleTrainingsLoaded(status: Boolean) {
        // This runs after the asynchronous day check, so a finishing activity cancels the chain
        // before any list is built.
        if (exportThread.activity.isFinishing) {
            callback.onCancelled()
            return
        }

        // The job activity entry is always the first element, whether the day has any data or not.
        val result: MutableList<Any> = ArrayList()
        val dateFormat = exportThread.dateFormat
        // Without a stored job activity an empty entry is made for the date; both branches label
        // the entry with the same formatted date string.
        if (jobActivity == null) {
            val dateStr = dateFormat.format(date.toDate(), false)
            val exportJobActivity =
                ExportJobActivity.FACTORY.createEmpty(date.toDate(), dateStr)
            result.add(exportJobActivity)
        } else {
            val dateStr = dateFormat.format(date.toDate(), false)
            val exportJobActivity =
                ExportJobActivity.FACTORY.createFromJobActivity(jobActivity, dateStr)
            result.add(exportJobActivity)
        }

        // On false the outer callback gets a list holding only that single entry.
        if (!status) { // Nothing to do
            callback.onSuccess(result)
            return
        }

        // The same mutable list is handed over, so MealSummaryCallback appends to it instead of
        // starting a new one; energyWeightKg is the training basis computed in BodyWeightCallback.
        val msCallback =
            MealSummaryCallback(
                exportThread,
                callback,
                result,
                preferences,
                fakeExpressEnergyFoodId,
                fakeExpressLegacyEnergyFoodId,
                wwPointsSystem,
                carbsIncludeFiber,
                edition,
                oxalicAcidTrafficLight,
                energyWeightKg,
                fakeExpressSportId,
                considerBEN4Trainings,
                weightKg,
                date
            )
        // Start and end are both date, so one day's entries are requested; they come back through
        // msCallback.onSuccess.
        context.dataAccess.getAllConsumptionsAndTrainings(
            exportThread.activity,
            context,
            msCallback,
            date,
            date,
            weightKg,
            true,
            null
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
     * The result must be a Boolean; null or any other type makes the cast throw.
     */
    override fun onSuccess(result: Any?) {
        handleTrainingsLoaded(result as Boolean)
    }
}
