/*
 * Turns restore progress messages into progress-bar updates and, at the end, reports success or
 * shows an error. It uses the same protocol as DataTransferBackupHandler: a what of 0 with a
 * String obj sets the step count, and a positive what advances the bar. Once what reaches the
 * count, an Int obj is taken as a string resource id. Equality with restore_toast_success calls
 * onRestoreFinished(true); any other id is shown as an error dialog. The activity is held weakly,
 * and messages are ignored once it is gone or finishing.
 */
package org.calnenia.ccnf.common.gui.datatransfer

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import java.lang.ref.WeakReference
import org.calnenia.ccnf.common.R

/**
 * A handler for restore process progress messages.
 */
class DataTransferRestoreHandler(
        activity: DataTransferActivity,
        private val progressBase: Int,
        private val progressOffset: Int) : Handler() {

    private val activityRef: WeakReference<DataTransferActivity> = WeakReference(activity)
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
                completionThreshold = try {
                    obj.toInt()
                } catch (e: NumberFormatException) {
                    100
                }
                // If the count equals restoreProgressStepCount, the bar is not restarted.
                if (completionThreshold != DataTransferActivity.restoreProgressStepCount) {
                    activity.startProgress(completionThreshold + progressOffset)
                    activity.updateProgress(progressBase)
                }
            }
        } else if (what > 0) {
            // Example: progressBase 50 and what 3 give updateProgress(53).
            activity.updateProgress(progressBase + what)
        }

        // "done" is logged for any message at or past the count, but nothing further happens
        // unless obj is an Int.
        if (completionThreshold > 0 && what >= completionThreshold) {
            Log.i(LOG_TAG, "Data transfer restore done.")
            val obj: Any? = msg.obj
            if (obj is Int) {
                // Success is decided by comparing the resource id itself, not the resolved text.
                val restoreSuccessful: Boolean = obj == R.string.restore_toast_success
                val resultText: String = activity.getString(obj)
                Log.i(LOG_TAG, "Data transfer restore: $resultText")
                Handler(Looper.getMainLooper()).post { finishRestore(restoreSuccessful, activity, resultText) }
            }
        }
    }


    private companion object {
        /** The log tag for this class. */
        private const val LOG_TAG: String = "DataTransferRestoreHandler"

        /**
         * Only the success path calls onRestoreFinished, and the failure path does so for neither
         * outcome; it clears the progress and shows the result text instead.
         */
        private fun finishRestore(restoreSuccessful: Boolean, activity: DataTransferActivity,
                                  resultText: String) {
            if (restoreSuccessful) {
                activity.onRestoreFinished(true)
            } else {
                activity.clearProgress()
                activity.showErrorDialog(resultText)
            }
        }
    }
}
