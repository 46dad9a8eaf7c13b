/*
 * Starts the per-day export chain. Given the day's job activity, which may be null, it loads the
 * body weight for the date into a BodyWeightCallback. Its constructor values are the shared state
 * of the chain: BodyWeightCallback, DayEntryCallback and MealSummaryCallback all reach the thread,
 * preferences, date, range and outer callback through it. Cancellation and failure go to callback
 * at every stage, and the finished rows reach it from DayEntryCallback or MealSummaryCallback.
 */
package org.calnenia.ccnf.common.gui.export

import java.util.Date

import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.ccnf.common.model.weight.BodyWeightLoader
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.JobActivity
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem

internal class JobActivityCallback(
    val thread: ExportThread,
    val callback: IDataAccessCallback<MutableList<Any>>,
    val preferences: CcnfPreferences,
    val date: Date,
    val rangeStart: Long,
    val rangeEnd: Long,
    val system: WwPointsSystem,
    val includeDetails: Boolean,
    val edition: CcnfEdition,
    val trainingTime: Long,
    val trainingFlag: Boolean,
    val appContext: ICcnfAppContext
) : IDataAccessCallback<JobActivity> {

    override fun onSuccess(activity: JobActivity?) {
        BodyWeightLoader.loadBodyWeight(thread.activity, appContext.dataAccess, BodyWeightCallback(this, activity), date, true)
    }

    override fun onCancelled() {
        callback.onCancelled()
    }

    override fun onFailure(error: IDataAccessError) {
        callback.onFailure(error)
    }

    override fun callOnSuccessFromUiThread(): Boolean {
        return false
    }
}
