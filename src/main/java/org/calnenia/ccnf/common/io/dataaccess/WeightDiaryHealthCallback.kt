/*
 * Receives the weights downloaded from GarmeRa and decides what the wrapped callback gets. A
 * non-empty download goes to GarmeRaDataAccess for processing. An empty or null download returns
 * the delegate weights after caching them. Cancellation and failure are passed straight on to the
 * wrapped callback.
 */
package org.calnenia.ccnf.common.io.dataaccess

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.bufferlog.BufferLog
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences

internal class WeightDiaryHealthCallback(
    private val prefs: CcnfPreferences,
    private val context: Context,
    private val endDate: DateNoTime,
    private val dataAccess: GarmeRaDataAccess,
    private val delegateWeights: List<BodyWeight>,
    private val callback: IDataAccessCallback<List<BodyWeight>>,
    private val bufferLog: BufferLog
) : IDataAccessCallback<List<BodyWeight>> {

    override fun onSuccess(healthWeightList: List<BodyWeight>?) {
        Log.i(
            "GarmeRaDataAccess",
            "Downloaded " + (healthWeightList?.size ?: 0) + " user weight entries."
        )
        // The comparison with true treats a null list the same as an empty one here, so only a
        // list with entries gets processed.
        if (healthWeightList?.isNotEmpty() == true) {
            dataAccess.processGarmeRaWeightsAfterDownload(context, prefs, callback, delegateWeights, healthWeightList,
                bufferLog)
        } else {
            // Only a real empty list advances the last sync date to endDate. A null result leaves
            // the date as it is, so the same range is read again next time.
            if (healthWeightList?.isEmpty() == true) {
                prefs.setGarmeRaLastWeightsSyncDate(context, endDate.toDate())
            }
            dataAccess.weightDiaryCache.set(delegateWeights)
            dataAccess.weightDiaryCacheHitCounter = 0
            if (callback.callOnSuccessFromUiThread() &&
                Looper.getMainLooper().thread != Thread.currentThread()) {
                val handler = Handler(Looper.getMainLooper())
                handler.post { callback.onSuccess(delegateWeights) }
            } else {
                callback.onSuccess(delegateWeights)
            }
        }
    }

    /**
     * This callback does not ask for the UI thread. The switch to the main thread for the wrapped
     * callback happens inside onSuccess.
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
