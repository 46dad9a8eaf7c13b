/*
 * Handles the result of connecting to GarmeRa before the weight diary is synced. On failure, the
 * caller gets the delegate weights and they also go into the cache. On success, a
 * WeightDiaryHealthReadTask is scheduled to read from the stored minimum sync date up to today.
 * Its results go to a WeightDiaryHealthCallback that wraps the original callback.
 */
package org.calnenia.ccnf.common.io.dataaccess

import android.content.Context
import android.os.Handler
import android.os.Looper

import app.garmera.ConnectionCallback

import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.bufferlog.BufferLog
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.io.prefs.GarmeRaConfig

internal class WeightDiaryConnectionCallback(
    private val config: GarmeRaConfig,
    private val prefs: CcnfPreferences,
    private val context: Context,
    private val dataAccess: GarmeRaDataAccess,
    private val delegateWeights: List<BodyWeight>,
    private val callback: IDataAccessCallback<List<BodyWeight>>,
    private val bufferLog: BufferLog,
    private val activity: AbstractCalneNiaActivity<*>,
    private val enableSnackbar: Boolean
) : ConnectionCallback {

    override fun connectionFailed() {
        // The cache takes the delegate list and the hit counter is reset, the same as on the
        // empty-download path in WeightDiaryHealthCallback.
        dataAccess.weightDiaryCache.set(delegateWeights)
        dataAccess.weightDiaryCacheHitCounter = 0
        // The callback is posted to the main looper only when it asks for the UI thread and this
        // code runs on another thread. Otherwise it is called directly.
        if (callback.callOnSuccessFromUiThread() &&
            Looper.getMainLooper().thread != Thread.currentThread()) {
            val handler = Handler(Looper.getMainLooper())
            handler.post { callback.onSuccess(delegateWeights) }
        } else {
            callback.onSuccess(delegateWeights)
        }
    }

    override fun connectionSuccessful() {
        var minSyncDate = config.minSyncDate
        // On the first sync no minimum date is stored, so today is saved as the minimum. Later
        // syncs then start from that date.
        if (minSyncDate == null) {
            minSyncDate = DateNoTime()
            prefs.setGarmeRaMinSyncDate(context, minSyncDate.toDate())
        }
        val endDate = DateNoTime()
        val newCallback = WeightDiaryHealthCallback(prefs, context, endDate, dataAccess,
            delegateWeights, callback, bufferLog)
        // If today is before the minimum sync date, the read is skipped. The empty list makes the
        // health callback store today as the last sync date and return the delegate weights.
        if (endDate.before(minSyncDate)) {
            newCallback.onSuccess(emptyList())
        } else {
            dataAccess.scheduler.add(WeightDiaryHealthReadTask(activity, newCallback, minSyncDate,
                endDate, bufferLog, context, enableSnackbar))
        }
    }
}
