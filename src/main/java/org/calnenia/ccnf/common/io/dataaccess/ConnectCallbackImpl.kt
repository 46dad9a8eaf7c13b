/*
 * Handles the outcome of connecting the GarmeRa client when some days still need a health import.
 * On failure it schedules the release of consumptionsTrainingsSemaphore and answers callback with
 * the local list alone. On success it wraps the same callback and local list in a
 * HealthTrainingCallback, then either answers that at once with no trainings or schedules a
 * HealthImportTask that reports into it. LocalConsumptionsCallback builds this object and either
 * calls connectionSuccessful directly or hands it to GarmeRaClient.connect.
 */
package org.calnenia.ccnf.common.io.dataaccess

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.garmera.ConnectionCallback
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.schedule.ReleaseSemaphoreTask
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.bufferlog.BufferLog
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.database.ICcnfDatabase
import org.calnenia.ccnf.common.io.prefs.GarmeRaConfig

class ConnectCallbackImpl(
    private val endDate: DateNoTime,
    private val startDate: DateNoTime,
    private val dataAccess: GarmeRaDataAccess,
    private val activity: AbstractCalneNiaActivity<*>,
    private val callback: IDataAccessCallback<List<IIdProvider>>,
    private val localList: List<IIdProvider>,
    private val context: Context,
    private val db: ICcnfDatabase,
    private val config: GarmeRaConfig,
    private val bufferLog: BufferLog,
    private val openDatesForHealthImport: List<DateNoTime>,
    private val appContext: ICcnfAppContext,
    private val currentWeight: Double,
) : ConnectionCallback {

    /**
     * A failed connection is not reported as an error; the local entries already loaded become the
     * result.
     */
    override fun connectionFailed() {
        dataAccess.scheduler.add(
            ReleaseSemaphoreTask(
                activity,
                dataAccess.consumptionsTrainingsSemaphore,
                DefaultDataAccessCallbackWithoutErrorCheck()
            )
        )
        // Posts to the main looper only when the callback asks for UI-thread delivery and this
        // code runs on another thread; otherwise onSuccess runs synchronously here.
        if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().thread !== Thread.currentThread()) {
            val handler = Handler(Looper.getMainLooper())
            handler.post { callback.onSuccess(localList) }
        } else {
            callback.onSuccess(localList)
        }
    }

    override fun connectionSuccessful() {
        val trainingsCallback = HealthTrainingCallback(
            dataAccess,
            activity,
            callback,
            localList,
            context,
            db,
            config,
            bufferLog
        )
        // A reversed range, such as a start on the 5th and an end on the 3rd, skips the import and
        // passes an empty training list, so the result still goes through HealthTrainingCallback.
        if (endDate.before(startDate)) {
            trainingsCallback.onSuccess(emptyList())
        } else {
            dataAccess.scheduler.add(
                HealthImportTask(
                    activity,
                    trainingsCallback,
                    openDatesForHealthImport,
                    bufferLog,
                    appContext,
                    context,
                    currentWeight,
                    config,
                )
            )
        }
    }
}
