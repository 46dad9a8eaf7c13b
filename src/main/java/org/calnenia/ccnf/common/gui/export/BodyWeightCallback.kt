/*
 * Takes the body weight loaded for the export date and derives two values: the day's weight and a
 * separate training weight. It passes both to a DayEntryCallback through
 * MyDayUtils.checkDailyGoals. Cancellation and failure go straight to the outer callback held by
 * the JobActivityCallback.
 */
package org.calnenia.ccnf.common.gui.export

import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.data.JobActivity
import org.calnenia.ccnf.common.logic.analysis.DailyValuesCalculator
import org.calnenia.ccnf.common.logic.myday.MyDayUtils

internal class BodyWeightCallback(
    val jobActivityCallback: JobActivityCallback,
    val activity: JobActivity?
) : IDataAccessCallback<BodyWeight> {

    override fun onSuccess(bodyWeight: BodyWeight) {
        // Once the host activity is finishing, the chain ends with a cancellation instead of
        // starting further loads.
        if (jobActivityCallback.thread.activity.isFinishing) {
            jobActivityCallback.callback.onCancelled()
            return
        }
        // 75 kg is used when no body weight is known
        val weight = if (bodyWeight.getWeightKg() < 0.1) 75.0 else bodyWeight.getWeightKg()
        var trainingWeight: Double = if (jobActivityCallback.preferences.isWeightForTrainingEnergy(jobActivityCallback.thread.activity)) {
            weight
        } else {
            // When weight is not used for training energy, the daily energy for this weight
            // divided by 24 becomes the training weight.
            val hours24energy = DailyValuesCalculator(jobActivityCallback.thread.activity, weight, 0.0, true, jobActivityCallback.preferences).computeDailyEnergy() / 24.0
            // The fallbacks run from the hourly energy, to the body weight, to 75. For example, an
            // hourly energy of 0.0 with a weight of 80.0 gives 80.0.
            if (!(hours24energy < 0.1)) hours24energy else if (!(weight < 0.1)) weight else 75.0
        }
        val weightsCallback = DayEntryCallback(this, weight, trainingWeight)
        MyDayUtils.checkDailyGoals(jobActivityCallback.thread.activity, weightsCallback, jobActivityCallback.date, jobActivityCallback.edition, true)
    }

    override fun onCancelled() {
        jobActivityCallback.callback.onCancelled()
    }

    override fun onFailure(error: IDataAccessError) {
        jobActivityCallback.callback.onFailure(error)
    }

    override fun callOnSuccessFromUiThread(): Boolean {
        return false
    }
}
