/*
 * Receives the internal database and prepares the combined fetch of consumptions and trainings.
 * When no database arrives, it schedules the release of consumptionsTrainingsSemaphore and reports
 * LocalDbNotAvailableError on the main thread. Otherwise it reads the GarmeRa config and collects
 * the days in the requested range whose cached timestamp entry is no longer valid. It then hands
 * those days, with the database and config, to getAllConsumptionsAndTrainings. Cancellation and
 * failure also schedule the release before forwarding to the outer callback.
 */
package org.calnenia.ccnf.common.io.dataaccess

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.ArrayList
import java.util.Calendar
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.error.LocalDbNotAvailableError
import org.calnenia.android.common.dataaccess.schedule.ReleaseSemaphoreTask
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.bufferlog.BufferLog
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.database.ICcnfDatabase

class DbCallback(
    private val dataAccess: GarmeRaDataAccess,
    private val activity: AbstractCalneNiaActivity<*>,
    private val context: Context,
    private val appContext: ICcnfAppContext,
    private val endDate: DateNoTime,
    private val startDate: DateNoTime,
    private val callback: IDataAccessCallback<List<IIdProvider>>,
    private val currentWeight: Double,
    private val createDummiesForUnknownFoods: Boolean,
    private val bufferLog: BufferLog,
) : IDataAccessCallback<ICcnfDatabase> {

    override fun onSuccess(db: ICcnfDatabase?) {
        if (db == null) {
            dataAccess.scheduler.add(
                ReleaseSemaphoreTask(
                    activity,
                    dataAccess.consumptionsTrainingsSemaphore,
                    DefaultDataAccessCallbackWithoutErrorCheck()
                )
            )
            // Call onFailure from UI thread
            val handler = Handler(Looper.getMainLooper())
            handler.post { callback.onFailure(LocalDbNotAvailableError()) }
            return
        }
        val config = dataAccess.getConfig(context, appContext)
        // Open days are gathered only when the integration and training reading are both enabled;
        // otherwise the list stays empty.
        val healthTrainings =
            config.active && config.readTrainingsActive
        val openDatesForHealthImport = ArrayList<DateNoTime>()
        if (healthTrainings) {
            var minSyncDate = config.minSyncDate
            // Without a stored lower bound, today becomes the bound and is saved, so later calls
            // start from the same day.
            if (minSyncDate == null) {
                minSyncDate = DateNoTime()
                appContext.preferences.setGarmeRaMinSyncDate(context, minSyncDate.toDate())
            }
            val cal = Calendar.getInstance()
            cal.time = endDate.toDate()
            // Moving the end date to 23:59:59.999 makes the last day itself part of the loop
            // range.
            cal[Calendar.HOUR_OF_DAY] = 23
            cal[Calendar.MINUTE] = 59
            cal[Calendar.SECOND] = 59
            cal[Calendar.MILLISECOND] = 999
            val max = cal.time
            // The loop starts at the later of minSyncDate and startDate. With a start on the 1st,
            // an end on the 3rd and minSyncDate on the 2nd, it visits the 2nd and the 3rd. If the
            // start is after the end, no day is visited.
            cal.time =
                if (minSyncDate.after(startDate.toDate())) minSyncDate.toDate() else startDate.toDate()
            val min = cal.time
            val minCal = Calendar.getInstance()
            minCal.time = min
            val maxCal = Calendar.getInstance()
            maxCal.time = max
            while (!minCal.after(maxCal)) {
                val timestamp = DateNoTime(minCal.time)
                // Cache entries are keyed by the millisecond time of the day's DateNoTime. An
                // entry that isCacheEntryValid rejects is removed, and its day is queued for
                // import.
                val id = dataAccess.consumptionTrainingTimestamps.get(timestamp.time)
                if (!dataAccess.isCacheEntryValid(id)) {
                    dataAccess.consumptionTrainingTimestamps.remove(timestamp.time)
                    openDatesForHealthImport.add(timestamp)
                }
                minCal.add(Calendar.DATE, 1)
            }
        }
        dataAccess.getAllConsumptionsAndTrainings(
            context,
            appContext,
            callback,
            startDate,
            endDate,
            currentWeight,
            createDummiesForUnknownFoods,
            db,
            config,
            openDatesForHealthImport,
            bufferLog,
        )
    }

    /**
     * Returns false, so the result processing runs on whatever thread delivers the database.
     */
    override fun callOnSuccessFromUiThread(): Boolean {
        return false
    }

    override fun onCancelled() {
        dataAccess.scheduler.add(
            ReleaseSemaphoreTask(
                activity,
                dataAccess.consumptionsTrainingsSemaphore,
                DefaultDataAccessCallbackWithoutErrorCheck()
            )
        )
        callback.onCancelled()
    }

    override fun onFailure(error: IDataAccessError) {
        dataAccess.scheduler.add(
            ReleaseSemaphoreTask(
                activity,
                dataAccess.consumptionsTrainingsSemaphore,
                DefaultDataAccessCallbackWithoutErrorCheck()
            )
        )
        callback.onFailure(error)
    }
}
