/*
 * Continues a consumptions-and-trainings request once its Void-typed step succeeds, by asking
 * appContext.dataAccess for the internal database with a DbCallback that carries every request
 * parameter onward. Cancellation and failure go straight to the outer callback, without scheduling
 * a semaphore release here.
 */
package org.calnenia.ccnf.common.io.dataaccess

import android.content.Context
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.bufferlog.BufferLog
import org.calnenia.ccnf.common.context.ICcnfAppContext

class ConsumptionsSemaphoreCallback(
    private val appContext: ICcnfAppContext,
    private val activity: AbstractCalneNiaActivity<*>,
    private val dataAccess: GarmeRaDataAccess,
    private val context: Context,
    private val endDate: DateNoTime,
    private val startDate: DateNoTime,
    private val callback: IDataAccessCallback<List<IIdProvider>>,
    private val currentWeight: Double,
    private val createDummiesForUnknownFoods: Boolean,
    private val bufferLog: BufferLog,
) : IDataAccessCallback<Void> {

    /**
     * The Void result carries nothing; only the success signal matters.
     */
    override fun onSuccess(doNotCareResult: Void?) {
        val dbCallback = DbCallback(
            dataAccess,
            activity,
            context,
            appContext,
            endDate,
            startDate,
            callback,
            currentWeight,
            createDummiesForUnknownFoods,
            bufferLog,
        )
        appContext.dataAccess.getInternalDatabaseAccess(activity, dbCallback)
    }

    /**
     * Returns false, so the caller may invoke onSuccess on its own thread, and the database
     * request starts from that thread.
     */
    override fun callOnSuccessFromUiThread(): Boolean {
        return false
    }

    override fun onCancelled() {
        callback.onCancelled()
    }

    override fun onFailure(error: IDataAccessError) {
        callback.onFailure(error)
    }
}
