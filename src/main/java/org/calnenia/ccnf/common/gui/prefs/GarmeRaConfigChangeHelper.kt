/*
 * Clears locally held data that came from the secondary server when the related settings change.
 * The two delete functions ask the data access layer to delete records with status
 * GOOGLE_HEALTH_SYNCED, passing different pairs of boolean flags. Both clear their matching cache
 * on success and on failure, then run the caller's callback. performHealthSync resets the last
 * weights sync date and clears both caches on the main thread. Each path returns early when the
 * activity is finishing, and the callback is then not run.
 */
package org.calnenia.ccnf.common.gui.prefs

import android.os.Handler
import android.os.Looper
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus

object GarmeRaConfigChangeHelper {
    /**
     * Must run on the main thread; it is reached only through performHealthSync, which takes care
     * of that.
     */
    private fun performHealthSyncMainThread(activity: AbstractDbAccessingActivity,
            executeAfterSuccessOrFailure: () -> Void?) {
        if (activity.isFinishing) {
            return
        }

        // Passing null clears the stored last weights sync date.
        activity.appContext.preferences.setGarmeRaLastWeightsSyncDate(activity, null)
        activity.appContext.dataAccess.clearBodyWeightCache()
        activity.appContext.dataAccess.clearTrainingsCache()
        executeAfterSuccessOrFailure.invoke()
    }

    fun deleteGarmeRaTrainingsFromLocalDb(activity: AbstractDbAccessingActivity,
            executeAfterSuccessOrFailure: () -> Void?) {
        if (activity.isFinishing) {
            return
        }

        val dataAccess = activity.appContext.dataAccess
        dataAccess.deleteSecondaryServerData(
            activity,
            object : IDataAccessCallback<Void?> {
                override fun onSuccess(ignoreMe: Void?) {
                    dataAccess.clearTrainingsCache()
                    executeAfterSuccessOrFailure.invoke()
                }

                // Returns true to ask for onSuccess on the UI thread.
                override fun callOnSuccessFromUiThread() = true

                // On cancel no cache is cleared and the callback is not run, so the caller gets no
                // reply.
                override fun onCancelled() {
                    //nothing to do
                }

                // The cache is cleared and the callback runs even on failure; the error is shown
                // only while the activity is still alive.
                override fun onFailure(error: IDataAccessError) {
                    dataAccess.clearTrainingsCache()
                    if (!activity.isFinishing) {
                        activity.handleDataAccessError(error)
                    }
                    executeAfterSuccessOrFailure.invoke()
                }
            },
            setOf(
                SecondaryServerStatus.GOOGLE_HEALTH_SYNCED
            ),
            false,
            true
        )
    }

    fun deleteGarmeRaWeightsFromLocalDb(activity: AbstractDbAccessingActivity,
            executeAfterSuccessOrFailure: () -> Void?) {
        if (activity.isFinishing) {
            return
        }

        val dataAccess = activity.appContext.dataAccess
        dataAccess.deleteSecondaryServerData(
            activity,
            object : IDataAccessCallback<Void?> {
                override fun onSuccess(ignoreMe: Void?) {
                    // Unlike the trainings path, this one also resets the last weights sync date.
                    activity.appContext.preferences.setGarmeRaLastWeightsSyncDate(activity, null)
                    dataAccess.clearBodyWeightCache()
                    executeAfterSuccessOrFailure.invoke()
                }

                override fun callOnSuccessFromUiThread() = true

                override fun onCancelled() {
                    //nothing to do
                }

                override fun onFailure(error: IDataAccessError) {
                    activity.appContext.preferences.setGarmeRaLastWeightsSyncDate(activity, null)
                    dataAccess.clearBodyWeightCache()
                    if (!activity.isFinishing) {
                        activity.handleDataAccessError(error)
                    }
                    executeAfterSuccessOrFailure.invoke()
                }
            },
            setOf(
                SecondaryServerStatus.GOOGLE_HEALTH_SYNCED
            ),
            true,
            false
        )
    }

    fun performHealthSync(activity: AbstractDbAccessingActivity,
            executeAfterSuccessOrFailure: () -> Void?) {
        // Off the main thread, the work is posted to the main looper and this returns at once, so
        // the callback runs later; on the main thread it runs before this returns.
        if (Looper.getMainLooper().thread != Thread.currentThread()) {
            Handler(Looper.getMainLooper()).post {
                performHealthSyncMainThread(activity, executeAfterSuccessOrFailure)
            }
            return
        }

        performHealthSyncMainThread(activity, executeAfterSuccessOrFailure)
    }
}
