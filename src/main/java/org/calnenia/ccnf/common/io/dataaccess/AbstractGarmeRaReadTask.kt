/*
 * Base for read tasks that fetch a raw result of type U and map it to the callback's type T.
 * fetchData returns null at once if the task is cancelled. Otherwise it calls the subclass's
 * fetchDataInternal, then convertResultData. A MappingException there becomes a
 * MappingDataAccessError, is reported to Crashlytics with the raw result's text, and gives null.
 * Snackbar settings use the read-and-write priority and the Google Health load text.
 */
package org.calnenia.ccnf.common.io.dataaccess

import android.app.Activity
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.nispok.snackbar.Snackbar

import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.SnackbarDisplayPriority
import org.calnenia.android.common.dataaccess.schedule.AbstractDataAccessTask
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.io.dataaccess.mapping.MappingDataAccessError
import org.calnenia.ccnf.common.io.dataaccess.mapping.MappingException

abstract class AbstractGarmeRaReadTask<T, U>(activity: Activity?,
                                                  callback: IDataAccessCallback<T>?): AbstractDataAccessTask<T>(activity, callback) {

    protected abstract fun fetchDataInternal(snackbar: Snackbar?): U

    override fun fetchData(snackbar: Snackbar?): T? {
        if (isCancelled) {
            return null
        }
        // Outside the try, so only mapping failures are caught; exceptions thrown while reading
        // propagate to the caller.
        val readResult = fetchDataInternal(snackbar)
        try {
            return convertResultData(readResult)
        } catch (e: MappingException) {
            Log.e(TAG, "Error while mapping data structures", e)
            setError(MappingDataAccessError(e.localizedMessage))
            FirebaseCrashlytics.getInstance().recordException(
                    RuntimeException("Mapping of Google Health data structure failed: " + readResult?.toString(),
                            e))
            return null
        }
    }

    protected abstract fun convertResultData(readResult: U): T?

    override fun getSnackbarDisplayPriority(): SnackbarDisplayPriority {
        return SnackbarDisplayPriority.READ_AND_WRITE_DB
    }

    override fun getInitialSnackbarTextResId(): Int {
        return R.string.dataaccess_snackbar_google_health_load
    }

    companion object {
        private const val TAG = "AbstractGarmeRaReadTask"
    }

}
