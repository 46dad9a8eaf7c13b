/*
 * Turns backup progress messages into progress-bar updates and, when the backup is done, either
 * starts the upload of backupFile or shows an error. A message with what 0 and a String obj sets
 * the step count, which may restart the bar, and a positive what moves the bar to progressBase
 * plus what. Once what reaches that count, an Array obj holding a toast resource id, a
 * DataExportResult, a table name and an entry ID decides the outcome. The count must arrive before
 * completion can be recognised. The activity is held weakly, and messages are ignored once it is
 * gone or finishing.
 */
package org.calnenia.ccnf.common.gui.datatransfer

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import java.io.File
import java.lang.ref.WeakReference
import org.calnenia.android.common.dataexport.DataExportResult
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.io.dataaccess.OfflineServerAccess

/**
 * A handler for backup process progress messages.
 */
class DataTransferBackupHandler(
        activity: DataTransferActivity,
        private val offlineServerAccess: OfflineServerAccess,
        private val userId: String,
        private val backupFile: File,
        private val progressBase: Int,
        private val progressOffset: Int) : Handler() {

    /**
     * A weak reference keeps queued messages from holding a closed activity in memory.
     */
    private val activityRef: WeakReference<DataTransferActivity> = WeakReference(activity)
    /**
     * Stays 0 until a count message arrives, and while it is 0 no message counts as completion.
     */
    private var completionThreshold: Int = 0

    override fun handleMessage(msg: Message) {
        val activity: DataTransferActivity? = activityRef.get()
        if (activity == null || activity.isFinishing) {
            return
        }

        val what: Int = msg.what
        if (what == 0) {
            val obj: Any? = msg.obj
            if (obj is String) {
                // A count that is not a number falls back to 100 steps.
                var number: Int
                try {
                    number = Integer.parseInt(obj)
                } catch (e: NumberFormatException) {
                    number = 100
                }
                completionThreshold = number
                // If the count equals backupProgressStepCount, the bar is not restarted. Example:
                // count 40, progressOffset 5 gives startProgress(45).
                if (completionThreshold != DataTransferActivity.backupProgressStepCount) {
                    activity.startProgress(completionThreshold + progressOffset)
                    activity.updateProgress(progressBase)
                }
            }
        } else if (what > 0) {
            // Example: progressBase 10 and what 7 give updateProgress(17).
            activity.updateProgress(progressBase + what)
        }

        // Completion needs a positive count, so what 0 never completes; with a count of 40, any
        // message with what 40 or more is checked for a result array.
        if (completionThreshold > 0 && what >= completionThreshold) {
            val obj: Any? = msg.obj
            if (obj is Array<*>) {
                val objarr: Array<*> = obj
                var toast: String? = null
                if (objarr.isEmpty()) {
                    toast = null
                } else {
                    // The first element is used as a string resource id for the toast text.
                    toast = activity.getString(objarr[0] as Int)
                }
                var result: DataExportResult? = null
                if (objarr.size > 1) {
                    result = objarr[1] as DataExportResult
                }
                // An error is shown when a result is present and is not SUCCESS, or when no result
                // is given and the toast text is not the success text. An empty array therefore
                // ends in the unknown-error message, while an array holding only the success toast
                // id starts the upload.
                if (result !== DataExportResult.SUCCESS &&
                        (result != null || toast != activity.getString(R.string.backup_toast_success))) {
                    var tableName: String? = null
                    if (objarr.size > 2) {
                        tableName = objarr[2] as String
                    }
                    // -1 marks a missing entry ID; table name and entry ID are only written to the
                    // log.
                    var entryId: Long = -1
                    if (objarr.size > 3) {
                        entryId = objarr[3] as Long
                    }
                    val errorDetails: String
                    if (result === DataExportResult.CANCELLED) {
                        errorDetails = activity.getString(R.string.backup_toast_cancelled)
                    } else if (result === DataExportResult.ERROR_NOT_AVAILABLE) {
                        errorDetails = activity.getString(R.string.backup_toast_error_not_available)
                    } else if (result === DataExportResult.ERROR_WRITE_ERROR) {
                        errorDetails = activity.getString(R.string.backup_toast_error_write_error)
                    } else {
                        errorDetails = activity.getString(R.string.backup_toast_error_unknown)
                    }
                    val errorMessage: String = activity.getString(R.string.datatransfer_error_create_backup) +
                            " " + errorDetails
                    Log.e(LOG_TAG, "toast: $toast, result: ${result?.name}, table name: $tableName, entry ID: $entryId")
                    // Posting to the main looper runs the dialog on the main thread after the
                    // current message has been handled.
                    Handler(Looper.getMainLooper()).post { showBackupError(activity, errorMessage) }
                } else {
                    // Inside the lambda, this is the handler, which supplies the upload arguments.
                    Handler(Looper.getMainLooper()).post { startBackup(activity, this) }
                }
            }
        }
    }

    private companion object {
        /** The log tag for this class. */
        private const val LOG_TAG: String = "DataTransferBackupHandler"

        /**
         * The server access, user ID and backup file are read from the handler instance that was
         * created with them.
         */
        private fun startBackup(activity: DataTransferActivity, backupHandler: DataTransferBackupHandler) {
            activity.uploadBackup(backupHandler.offlineServerAccess, backupHandler.userId,
                    backupHandler.backupFile)
        }

        /**
         * The progress display is cleared before the error dialog appears.
         */
        private fun showBackupError(activity: DataTransferActivity, errorMessage: String) {
            activity.clearProgress()
            activity.showErrorDialog(errorMessage)
        }
    }
}
