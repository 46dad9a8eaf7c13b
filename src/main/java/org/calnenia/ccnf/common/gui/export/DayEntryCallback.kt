/*
 * Receives the Boolean result of MyDayUtils.checkDailyGoals and starts the day's export rows with
 * a day header. When the result is true, it requests the day's consumptions and trainings and
 * leaves the rest to MealSummaryCallback; when false, the header alone goes to the outer callback.
 * It keeps the body weight and the training weight derived by BodyWeightCallback for building rows
 * later.
 */
package org.calnenia.ccnf.common.gui.export

import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.ccnf.common.model.entries.DayHeaderEntry

internal class DayEntryCallback(
    val bodyWeightCallback: BodyWeightCallback,
    val bodyWeightWeight: Double,
    val trainingWeight: Double
) : IDataAccessCallback<Boolean> {

    override fun onSuccess(dailyGoalsEnabled: Boolean) {
        this.addDayEntries(dailyGoalsEnabled)
    }

    override fun onCancelled() {
        bodyWeightCallback.jobActivityCallback.callback.onCancelled()
    }

    override fun onFailure(error: IDataAccessError) {
        bodyWeightCallback.jobActivityCallback.callback.onFailure(error)
    }

    override fun callOnSuccessFromUiThread(): Boolean {
        return false
    }

    fun addDayEntries(dailyGoalsEnabled: Boolean) {
        if (bodyWeightCallback.jobActivityCallback.thread.activity.isFinishing) {
            bodyWeightCallback.jobActivityCallback.callback.onCancelled()
            return
        }
        val rows = mutableListOf<Any>()
        // Without a job activity the header is built from the date alone; otherwise it is built
        // from the job activity. Both forms use the same formatted date text.
        if (bodyWeightCallback.activity == null) {
            val dateText = ExportThread.getDateFormatOf(bodyWeightCallback.jobActivityCallback.thread).format(bodyWeightCallback.jobActivityCallback.date, false)
            rows.add(DayHeaderEntry.ofDate(bodyWeightCallback.jobActivityCallback.date, dateText))
        } else {
            val dateText = ExportThread.getDateFormatOf(bodyWeightCallback.jobActivityCallback.thread).format(bodyWeightCallback.jobActivityCallback.date, false)
            rows.add(DayHeaderEntry.ofJobActivity(bodyWeightCallback.activity, dateText))
        }
        if (dailyGoalsEnabled) {
            val mealsCallback = MealSummaryCallback(this, rows)
            // Start and end are both the export date, so a single day is requested with the
            // training weight. The rows list is shared with MealSummaryCallback, which appends to
            // it.
            bodyWeightCallback.jobActivityCallback.appContext.dataAccess.getAllConsumptionsAndTrainings(bodyWeightCallback.jobActivityCallback.thread.activity, bodyWeightCallback.jobActivityCallback.appContext, mealsCallback, bodyWeightCallback.jobActivityCallback.date, bodyWeightCallback.jobActivityCallback.date, trainingWeight, true, true)
        } else {
            bodyWeightCallback.jobActivityCallback.callback.onSuccess(rows)
        }
    }
}
