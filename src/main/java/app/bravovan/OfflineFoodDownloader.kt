/*
 * Fetches a food and its portions from the offline server and mirrors them into the local database
 * before reporting back. downloadFood wraps the caller's callback in DownloadCallback.
 * DownloadCallback forwards cancellation and failure unchanged; on success it writes the food,
 * replaces its portions and delivers the pair. Missing server access and a null downloaded food
 * are not reported as failures: the caller receives onSuccess with null and must treat that as the
 * fallback case. Successful results go through deliverDownload, which moves them to the main
 * thread when the caller asks for it.
 */
package app.bravovan

import android.os.Handler
import android.os.Looper
import android.util.Log
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.Portion

/**
 * Downloads food items from the offline server database.
 */
class OfflineFoodDownloader {

    /**
     * Downloads the food with the given [foodId].
     * @param activity activity performing the download
     * @param callback callback receiving the downloaded data
     * @param foodId ID of the food that should be downloaded
     */
    fun downloadFood(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<Pair<Food?, List<Portion>?>?>, foodId: Long) {
        val appContext = activity.appContext as ICcnfAppContext
        val offlineServerAccess = appContext.getOfflineServerAccess()
        if (offlineServerAccess == null) {
            Log.e(TAG, "Offline server access is null")
            // Delivered as a successful null result, not through onFailure.
            deliverDownload(callback, null)
        } else {
            val downloadCallback = DownloadCallback(foodId, callback, appContext, activity)
            // The cast adapts DownloadCallback to the parameter type that the server access
            // expects for the food-and-portions pair.
            offlineServerAccess.getFood(activity, downloadCallback as IDataAccessCallback<Pair<Food?, List<Portion?>>>, foodId)
        }
    }

    private inner class DownloadCallback(
        private val foodId: Long,
        private val callback: IDataAccessCallback<Pair<Food?, List<Portion>?>?>,
        private val appContext: ICcnfAppContext,
        private val activity: AbstractCalneNiaActivity<*>
    ) : IDataAccessCallback<Pair<Food?, List<Portion>?>> {

        /**
         * Server callbacks are not forced onto the UI thread; deliverDownload applies the caller's
         * preference afterwards.
         */
        override fun callOnSuccessFromUiThread(): Boolean = false

        override fun onCancelled() {
            callback.onCancelled()
        }

        /**
         * Logs the food ID and error description, then hands the same error to the caller.
         */
        override fun onFailure(error: IDataAccessError) {
            val log = "Download of offline food " + foodId + " failed: " + error.getDescription(activity)
            Log.e(TAG, log)
            callback.onFailure(error)
        }

        override fun onSuccess(result: Pair<Food?, List<Portion>?>) {
            handleDownloadResult(result)
        }

        private fun handleDownloadResult(downloadResult: Pair<Food?, List<Portion>?>) {
            val food = downloadResult.first

            food?.let {
                val portions = downloadResult.second
                // Update local food DB
                appContext.getDataAccess().updateFood(activity, DefaultDataAccessCallbackWithoutErrorCheck(), it)
                // Existing portions are deleted before the downloaded ones are inserted, so
                // previously stored portions are not kept alongside the new ones. For example, a
                // download with three portions deletes the old portions and inserts those three.
                appContext.getDataAccess().deletePortionsForFood(activity, DefaultDataAccessCallbackWithoutErrorCheck(), it.getId())
                portions?.forEach { portion ->
                    appContext.getDataAccess().insertPortion(activity, DefaultDataAccessCallbackWithoutErrorCheck(), portion)
                }
                // The portions in the pair may be null; the food is still delivered.
                deliverDownload(callback, it to portions)
            } ?: run {
                // A null food triggers no local writes.
                val log = "Downloaded food for ID " + foodId + " was null, switching to fallback."
                Log.e(TAG, log)
                deliverDownload(callback, null)
            }
        }
    }

    private fun deliverDownload(callback: IDataAccessCallback<Pair<Food?, List<Portion>?>?>, result: Pair<Food?, List<Portion>?>?) {
        // When the UI thread is requested, the result is posted to the main looper; otherwise
        // onSuccess runs on the calling thread.
        if (callback.callOnSuccessFromUiThread()) {
            val handler = Handler(Looper.getMainLooper())
            handler.post(Runnable {
                notifyDownload(callback, result)
            })
        } else {
            callback.onSuccess(result)
        }
    }

    private fun notifyDownload(callback: IDataAccessCallback<Pair<Food?, List<Portion>?>?>, result: Pair<Food?, List<Portion>?>?) {
        callback.onSuccess(result)
    }

    private companion object {
        private const val TAG = "OfflineFoodDownloader"
    }
}
