/*
 * Base for tasks that call the offline calorie server with an API key and map its response of type
 * U to T. fetchData runs the subclass's server call and turns network, HTTP and I/O failures into
 * an error set on the task, returning null. Two cases instead continue with a null raw result:
 * HTTP 404 and an IllegalArgumentException reporting no JSON input. That result, possibly null,
 * goes to convertResultData, and mapping failures are reported to Crashlytics. isSilentRun and
 * isReading choose the snackbar priority and text.
 */
package org.calnenia.ccnf.common.io.dataaccess

import android.app.Activity
import android.content.Context
import android.util.Log

import com.appspot.mycalorieapp.caloriesofflineserver.Caloriesofflineserver
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.nispok.snackbar.Snackbar

import java.io.IOException
import java.lang.ref.WeakReference
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.SnackbarDisplayPriority
import org.calnenia.android.common.dataaccess.error.ConnectionRefusedError
import org.calnenia.android.common.dataaccess.error.KnownHttpReturnCodes
import org.calnenia.android.common.dataaccess.error.NoResponseAccessError
import org.calnenia.android.common.dataaccess.error.OfflineAccessError
import org.calnenia.android.common.dataaccess.error.SimilarAccountExistsError
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError
import org.calnenia.android.common.dataaccess.error.UnknownHostError
import org.calnenia.android.common.dataaccess.schedule.AbstractDataAccessTask
import org.calnenia.android.common.net.NetworkUtil
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.io.dataaccess.mapping.MappingDataAccessError
import org.calnenia.ccnf.common.io.dataaccess.mapping.MappingException

abstract class AbstractOfflineServerAccessTask<T, U>(context: Context, callback: IDataAccessCallback<T>,
                                                     private val myCalorieServer: Caloriesofflineserver, private val apiKey: String,
                                                     private val isSilentRun: Boolean,
                                                     private val isReading: Boolean)
    : AbstractDataAccessTask<T>(context as? Activity, callback) {
    /**
     * Held weakly so the task does not keep the context alive; once it is collected, the offline
     * check below is skipped and the non-offline error is chosen.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context)

    override fun fetchData(snackbar: Snackbar?): T? {
        if (isCancelled) {
            return null
        }

        // Ends up as the server response, or null after a 404 or the missing-JSON case.
        var serverResult: U?
        try {
            serverResult = fetchData(myCalorieServer, apiKey)
        } catch (e: SocketTimeoutException) {
            val context = contextRef.get()
            // Offline is reported only when the context still exists and NetworkUtil returns
            // false; the next three handlers repeat this check.
            if (context != null && NetworkUtil.getInstance().isOnline(context) == false) {
                Log.e(TAG, "No response from server, because app is offline: " + e.message)
                setError(OfflineAccessError())
            } else {
                Log.e(TAG, "No response from server", e)
                setError(NoResponseAccessError(e.localizedMessage))
            }
            return null
        } catch (e: SocketException) {
            val context = contextRef.get()
            if (context != null && NetworkUtil.getInstance().isOnline(context) == false) {
                Log.e(TAG, "No response from server, because app is offline: " + e.message)
                setError(OfflineAccessError())
            } else {
                Log.e(TAG, "No connection to server", e)
                val message = e.message
                // A message containing "Connection refused" gives ConnectionRefusedError; any
                // other message, or none, gives NoResponseAccessError.
                setError(if (message != null && message.contains("Connection refused")) ConnectionRefusedError() else NoResponseAccessError(e.localizedMessage))
            }
            return null
        } catch (e: UnknownHostException) {
            val context = contextRef.get()
            if (context != null && NetworkUtil.getInstance().isOnline(context) == false) {
                Log.e(TAG, "No response from server, because app is offline: " + e.message)
                setError(OfflineAccessError())
            } else {
                Log.e(TAG, "Server host unknown", e)
                setError(UnknownHostError())
            }
            return null
        } catch (e: SecurityException) {
            val context = contextRef.get()
            if (context != null && NetworkUtil.getInstance().isOnline(context) == false) {
                Log.e(TAG, "No response from server, because app is offline: " + e.message)
                setError(OfflineAccessError())
            } else {
                // While online, a SecurityException is reported as the generic unknown error.
                Log.e(TAG, "Error while fetching data from server (1)", e)
                setError(UnknownDataAccessError())
            }
            return null
        } catch (e: GoogleJsonResponseException) {
            val details = e.details
            val errorCode: Int
            val errorMessage: String?
            if (details == null) {
                errorCode = e.statusCode
                errorMessage = e.message
            } else {
                errorCode = details.code
                errorMessage = details.message
            }
            val codeEnum = KnownHttpReturnCodes.getEnumForCode(errorCode)
            if (KnownHttpReturnCodes.CODE403_FORBIDDEN == codeEnum) {
                // A 403 becomes the matching forbidden-error value only if the message maps to
                // one; otherwise control falls through to the generic check below.
                val exceptionClass = ForbiddenExceptionClassEnum.getClassForErrorMessage(errorMessage)
                if (exceptionClass != null) {
                    Log.e(TAG, "Error while fetching data from server (2)", e)
                    Log.e(TAG, "Received status: " + errorCode)
                    Log.e(TAG, "Message: " + errorMessage)
                    Log.e(TAG, "Forbidden exception class: " + exceptionClass.prefix.trim { it <= ' ' })
                    setError(exceptionClass)
                    return null
                }
            }
            if (KnownHttpReturnCodes.CODE409_CONFLICT == codeEnum) {
                // A 409 whose data yields a valid SimilarAccountExistsError is reported as that
                // error; INVALID falls through.
                val error = SimilarAccountExistsError.fromExceptionData(codeEnum,
                        errorMessage)
                if (SimilarAccountExistsError.INVALID != error) {
                    Log.e(TAG, "Error while fetching data from server (3)", e)
                    Log.e(TAG, "Received status: " + errorCode)
                    Log.e(TAG, "Message: " + errorMessage)
                    Log.e(TAG, "AuthModeID: " + error.authModeId)
                    setError(error)
                    return null
                }
            }
            // Every other code, including a 403 or 409 that fell through, is set as the error
            // through its enum value, so only 404 reaches the empty-result path.
            if (KnownHttpReturnCodes.CODE404_NOT_FOUND != codeEnum) {
                Log.e(TAG, "Error while fetching data from server (5)", e)
                Log.e(TAG, "Received status: " + errorCode)
                Log.e(TAG, "Message: " + errorMessage)
                setError(codeEnum)
                return null
            }
            // not found: continue with an empty result
            Log.e(TAG, "Error while fetching data from server (4): " + errorMessage)
            serverResult = null
        } catch (e: IOException) {
            // Any remaining I/O failure, and the array index error below, map to the generic
            // unknown error.
            Log.e(TAG, "Error while fetching data from server (6)", e)
            setError(UnknownDataAccessError())
            return null
        } catch (e: ArrayIndexOutOfBoundsException) {
            Log.e(TAG, "Error while fetching data from server (7)", e)
            setError(UnknownDataAccessError())
            return null
        } catch (e: IllegalArgumentException) {
            // Logging comes before the message check, so an IllegalArgumentException that is
            // rethrown is also logged here.
            Log.e(TAG, "Error while fetching data from server (8)", e)
            // missing JSON input is treated as an empty result
            if ("no JSON input found" == e.message) serverResult = null else throw e
        }

        try {
            // The unchecked cast lets null reach convertResultData even when U is non-null, so
            // implementations receive null after a 404 or missing JSON input.
            @Suppress("UNCHECKED_CAST")
            return convertResultData(serverResult as U)
        } catch (e: MappingException) {
            Log.e(TAG, "Error while mapping data structures", e)
            setError(MappingDataAccessError(e.localizedMessage))
            // The raw result's text goes along with the cause; when the result is null, the string
            // concatenation writes "null".
            FirebaseCrashlytics.getInstance().recordException(RuntimeException(
                    "Mapping of MyCalorieApp data structure failed: " + serverResult?.toString(),
                    e))
            return null
        }

    }

    /**
     * Performs the actual server call with the given key; fetchData above translates the
     * exceptions it throws.
     */
    @Throws(IOException::class)
    protected abstract fun fetchData(myCaloricServer: Caloriesofflineserver, currentApiKey: String): U

    protected abstract fun convertResultData(serverResult: U): T?

    override fun getSnackbarDisplayPriority(): SnackbarDisplayPriority {
        // Silent runs show no snackbar; otherwise reads get the read-and-write priority and writes
        // the write priority.
        return if (isSilentRun)
            SnackbarDisplayPriority.NONE
        else if (isReading)
            SnackbarDisplayPriority.READ_AND_WRITE_DB
        else
            SnackbarDisplayPriority.WRITE_DB
    }

    override fun getInitialSnackbarTextResId(): Int {
        return if (isSilentRun)
            // 0 is not a valid resource id, so silent runs get no initial text, consistent with
            // priority NONE.
            0
        else if (isReading)
            R.string.offline_server_snackbar_load
        else
            R.string.offline_server_snackbar_save
    }

    companion object {
        private const val TAG = "AbstractOfflineServerAccessTask"
    }

}
