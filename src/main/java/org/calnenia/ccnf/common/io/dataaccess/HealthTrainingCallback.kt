/*
 * Takes the trainings downloaded by the health import and either merges them with the local list
 * or falls back to the local list. A null list schedules the release of
 * consumptionsTrainingsSemaphore and answers callback with localList. That answer runs on the main
 * thread when the callback asks for it and this code runs elsewhere. A non-null list, even an
 * empty one, goes to mergeHealthTrainingsWithLocalData together with the database, config and log.
 * Cancellation and failure schedule the same release before forwarding.
 */
package org.calnenia.ccnf.common.io.dataaccess

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.schedule.ReleaseSemaphoreTask
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.util.bufferlog.BufferLog
import org.calnenia.ccnf.common.io.data.Training
import org.calnenia.ccnf.common.io.database.ICcnfDatabase
import org.calnenia.ccnf.common.io.prefs.GarmeRaConfig

class HealthTrainingCallback(
    private val dataAccess: GarmeRaDataAccess,
    private val activity: AbstractCalneNiaActivity<*>,
    private val callback: IDataAccessCallback<List<IIdProvider>>,
    private val localList: List<IIdProvider>,
    private val context: Context,
    private val db: ICcnfDatabase,
    private val config: GarmeRaConfig,
    private val bufferLog: BufferLog,
) : IDataAccessCallback<List<Training>> {

    override fun onSuccess(healthTrainingList: List<Training>?) {
        // A null list is logged as 0 entries, the same as an empty one, though the two take
        // different branches below.
        Log.i("GarmeRaDataAccess", "Downloaded ${healthTrainingList?.size ?: 0} training entries.")
        if (healthTrainingList == null) {
            dataAccess.scheduler.add(
                ReleaseSemaphoreTask(
                    activity,
                    dataAccess.consumptionsTrainingsSemaphore,
                    DefaultDataAccessCallbackWithoutErrorCheck()
                )
            )
            if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().thread !== Thread.currentThread()) {
                val handler = Handler(Looper.getMainLooper())
                handler.post { callback.onSuccess(localList) }
            } else {
                callback.onSuccess(localList)
            }
        } else {
            // This branch schedules no ReleaseSemaphoreTask itself; the merge call receives the
            // outer callback directly.
            dataAccess.mergeHealthTrainingsWithLocalData(
                context,
                callback,
                localList,
                healthTrainingList,
                db,
                config,
                bufferLog
            )
        }
    }

    /**
     * Returns false, so the import task may call onSuccess from its own thread; the UI-thread
     * switch above is done only for the outer callback.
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
