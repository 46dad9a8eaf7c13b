/*
 * Receives the locally stored entries and decides whether trainings must first be imported. With
 * no open days, it schedules the release of consumptionsTrainingsSemaphore and returns the local
 * list. Otherwise it builds a ConnectCallbackImpl around that list and drives it through an
 * existing GarmeRa connection or a new one. Cancellation and failure schedule the same release
 * before forwarding to the outer callback.
 */
package org.calnenia.ccnf.common.io.dataaccess

import android.content.Context
import app.garmera.GarmeRaClient
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.schedule.ReleaseSemaphoreTask
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.bufferlog.BufferLog
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.database.ICcnfDatabase
import org.calnenia.ccnf.common.io.prefs.GarmeRaConfig

class LocalConsumptionsCallback(
    private val openDatesForHealthImport: List<DateNoTime>,
    private val dataAccess: GarmeRaDataAccess,
    private val activity: AbstractCalneNiaActivity<*>,
    private val callback: IDataAccessCallback<List<IIdProvider>>,
    private val context: Context,
    private val appContext: ICcnfAppContext,
    private val bufferLog: BufferLog,
    private val endDate: DateNoTime,
    private val startDate: DateNoTime,
    private val db: ICcnfDatabase,
    private val config: GarmeRaConfig,
    private val currentWeight: Double,
) : IDataAccessCallback<List<IIdProvider>> {

    override fun onSuccess(localList: List<IIdProvider>) {
        // An empty list, as DbCallback produces when training reading is off or every day's cache
        // entry is valid, means no import is needed.
        if (openDatesForHealthImport.isEmpty()) {
            dataAccess.scheduler.add(
                ReleaseSemaphoreTask(
                    activity,
                    dataAccess.consumptionsTrainingsSemaphore,
                    DefaultDataAccessCallbackWithoutErrorCheck(),
                )
            )
            callback.onSuccess(localList)
        } else {
            val connectCallback = ConnectCallbackImpl(
                endDate,
                startDate,
                dataAccess,
                activity,
                callback,
                localList,
                context,
                db,
                config,
                bufferLog,
                openDatesForHealthImport,
                appContext,
                currentWeight,
            )
            // When a connection already exists, connectionSuccessful is called synchronously on
            // this thread instead of reconnecting. Otherwise GarmeRaClient.connect reports back
            // through connectionSuccessful or connectionFailed.
            if (GarmeRaClient.isConnected) {
                connectCallback.connectionSuccessful()
            } else {
                GarmeRaClient.connect(context, appContext, connectCallback, bufferLog)
            }
        }
    }

    /**
     * Returns true, requesting UI-thread delivery of onSuccess. ConnectCallbackImpl and
     * HealthTrainingCallback make the same check on their outer callback before answering.
     */
    override fun callOnSuccessFromUiThread(): Boolean {
        return true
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
