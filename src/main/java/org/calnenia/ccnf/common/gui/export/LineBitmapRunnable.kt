/*
 * Last main-thread step of the line-chart export: it captures the prepared chart as a bitmap and
 * hands it to the callback, or reports an error through the export thread's handler.
 */
package org.calnenia.ccnf.common.gui.export

import android.util.Log
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.export.data.ExportState

@Suppress("DEPRECATION")
internal class LineBitmapRunnable(val postRunnable: LineChartPostRunnable) : Runnable {
    override fun run() {
        if (postRunnable.listener.runnable.thread.activity.isFinishing) {
            postRunnable.listener.runnable.callback.onCancelled()
            return
        }

        val bitmap = postRunnable.chart.chartBitmap
        // On a null bitmap it sends a message whose what is a string resource id and whose obj is
        // ERROR, then closes the dialog and clears isRunning.
        if (bitmap == null) {
            Log.d(ExportThread.TAG, "getChartBitmap failed.")
            postRunnable.listener.runnable.thread.handler.sendMessage(
                    postRunnable.listener.runnable.thread.handler.obtainMessage(R.string.export_error_internal_error, 212, 0, ExportState.ERROR)
            )
            postRunnable.listener.runnable.thread.dismissDialog(postRunnable.listener.fragment)
            postRunnable.listener.runnable.thread.isRunning = false
            return
        }

        // This check is repeated after the capture. On cancellation the dialog is not dismissed;
        // only the success path closes it.
        if (postRunnable.listener.runnable.thread.activity.isFinishing) {
            postRunnable.listener.runnable.callback.onCancelled()
            return
        }

        postRunnable.listener.runnable.thread.dismissDialog(postRunnable.listener.fragment)
        postRunnable.listener.runnable.callback.onSuccess(bitmap)
    }
}
