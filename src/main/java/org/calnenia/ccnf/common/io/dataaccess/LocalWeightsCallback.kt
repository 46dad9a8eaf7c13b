/*
 * Merges a downloaded list of body weights into the local database and then hands the merged list
 * to the caller. onSuccess sorts each downloaded weight by the local entry for its date: with no
 * local entry it is inserted, and with a GOOGLE_HEALTH_SYNCED local entry it takes over that
 * entry's id and is updated. If anything must be written, the delegate access supplies the
 * internal database and both lists are written in one exclusive transaction. dbChangesDone then
 * stamps the sync date, appends delegateWeights, caches the list and reports it, while
 * cancellation and failure go straight to callback.
 */
package org.calnenia.ccnf.common.io.dataaccess

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Date
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.error.LocalDbNotAvailableError
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.bufferlog.BufferLog
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus
import org.calnenia.ccnf.common.io.database.ICcnfDatabase
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences

/**
 * For use by [GarmeRaDataAccess] only. Merges downloaded Google Health weights with the local data.
 */
internal class LocalWeightsCallback(
    private val normHealthWeightList: MutableList<BodyWeight>,
    private val bufferLog: BufferLog?,
    private val dataAccess: GarmeRaDataAccess,
    private val activity: AbstractCalneNiaActivity<*>,
    private val callback: IDataAccessCallback<List<BodyWeight>>,
    private val prefs: CcnfPreferences,
    private val context: Context,
    private val delegateWeights: List<BodyWeight>?
) : IDataAccessCallback<Map<DateNoTime, BodyWeight?>?> {

    /**
     * A downloaded weight whose date has a local entry in any other status is neither inserted nor
     * updated. Example: downloads for dates A, B and C, with local A synced and local B in another
     * status, give an update for A carrying A's local id, nothing for B and an insert for C.
     */
    override fun onSuccess(localMap: Map<DateNoTime, BodyWeight?>?) {
        val newEntries: MutableList<BodyWeight> = ArrayList<BodyWeight>()
        val changedServerEntries: MutableList<BodyWeight> = ArrayList<BodyWeight>()
        // A null map is treated as an empty local store, so every downloaded weight is inserted.
        if (localMap == null) {
            newEntries.addAll(normHealthWeightList)
        } else {
            for (weight in normHealthWeightList) {
                val localEntry = localMap[weight.date]
                if (localEntry == null) {
                    newEntries.add(weight)
                } else {
                    // Only local entries with status GOOGLE_HEALTH_SYNCED are overwritten by the
                    // download.
                    if (localEntry.secondaryServerStatus === SecondaryServerStatus.GOOGLE_HEALTH_SYNCED) {
                        bufferLog?.log(
                            "GarmeRaDataAccess: Collision of local and remote Google Health entry, date = ${localEntry.date.time}, merging"
                        )
                        // Copying the local id lets updateWeight target the existing row; this
                        // changes the object held in normHealthWeightList.
                        weight.id = localEntry.id
                        changedServerEntries.add(weight)
                    }
                }
            }
        }
        // With nothing to write, the database is not requested and the result is delivered at
        // once.
        if (newEntries.isEmpty() && changedServerEntries.isEmpty()) {
            dbChangesDone()
        } else {
            val dbCallback: IDataAccessCallback<ICcnfDatabase?> = object : IDataAccessCallback<ICcnfDatabase?> {
                override fun onSuccess(db: ICcnfDatabase?) {
                    // A missing database is reported through this callback's onFailure, which
                    // forwards it to the caller.
                    if (db == null) {
                        this.onFailure(LocalDbNotAvailableError())
                    } else {
                        // The returned flag governs both steps below: success is marked and the
                        // transaction ended only if it was started. If an insert or update throws,
                        // success is never marked, the exception leaves onSuccess and
                        // dbChangesDone is skipped.
                        val exclusiveTransaction = db.beginExclusiveTransaction(null)
                        try {
                            if (newEntries.isNotEmpty()) {
                                bufferLog?.log("GarmeRaDataAccess: Insert Health weights into DB...")
                                for (newEntry in newEntries) {
                                    bufferLog?.log(
                                        "  time = ${newEntry.date.time}, weight = ${newEntry.weightKg}, bodyFat = ${newEntry.bodyFatPercentage}"
                                    )
                                    db.insertWeight(newEntry)
                                }
                            }
                            if (changedServerEntries.isNotEmpty()) {
                                bufferLog?.log("GarmeRaDataAccess: Update local weight from Health in DB...")
                                for (updateEntry in changedServerEntries) {
                                    bufferLog?.log(
                                        "  time = ${updateEntry.date.time}, weight = ${updateEntry.weightKg}, bodyFat = ${updateEntry.bodyFatPercentage}"
                                    )
                                    db.updateWeight(updateEntry)
                                }
                            }
                            if (exclusiveTransaction) {
                                db.setExclusiveTransactionSuccess()
                            }
                        } finally {
                            if (exclusiveTransaction) {
                                db.endExclusiveTransaction()
                            }
                        }
                        // Runs only after the transaction has ended, so the caller is told once
                        // the writes are finished.
                        dbChangesDone()
                    }
                }

                // False lets the database access call onSuccess on whatever thread it uses, so the
                // writes need not run on the UI thread.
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
            dataAccess.getDelegateDataAccess().getInternalDatabaseAccess(activity, dbCallback)
        }
    }

    private fun dbChangesDone() {
        prefs.setGarmeRaLastWeightsSyncDate(context, Date())
        if (delegateWeights != null) {
            // Delegate weights are added after the writes, so they appear in the cached and
            // returned list but are not written here.
            normHealthWeightList.addAll(delegateWeights)
        }

        // cache bodyWeight diary upon successful call
        dataAccess.weightDiaryCache.set(normHealthWeightList)
        // The counter restarts because the cache now holds fresh data.
        dataAccess.weightDiaryCacheHitCounter = 0

        // When the caller asks for the UI thread and this runs elsewhere, delivery is posted to
        // the main looper; otherwise onSuccess runs directly on the current thread.
        if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().thread !== Thread.currentThread()) {
            val handler = Handler(Looper.getMainLooper())
            handler.post { callback.onSuccess(normHealthWeightList) }
        } else {
            callback.onSuccess(normHealthWeightList)
        }
    }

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
