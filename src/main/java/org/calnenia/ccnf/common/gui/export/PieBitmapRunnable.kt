/*
 * Last main-thread step of the pie-chart export: it captures the filled pie chart as a bitmap and
 * hands it to PieCallback's dataCallback, or reports an error through the export thread's handler.
 * It reaches each object through postRunnable, listener, runnable and callback in turn.
 */
package org.calnenia.ccnf.common.gui.export

import android.util.Log
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.export.data.ExportState

@Suppress("DEPRECATION")
internal class PieBitmapRunnable(val postRunnable: PieChartPostRunnable) : Runnable {
    override fun run() {
        if (postRunnable.listener.runnable.callback.thread.activity.isFinishing) {
            postRunnable.listener.runnable.callback.dataCallback.onCancelled()
            return
        }

        val bitmap = postRunnable.chart.chartBitmap
        // On a null bitmap the message's what is a string resource id, arg1 is a fixed code and
        // obj is ERROR. The dialog is then closed and isRunning is cleared.
        if (bitmap == null) {
            Log.d(ExportThread.TAG, "getChartBitmap failed.")
            postRunnable.listener.runnable.callback.thread.handler.sendMessage(
                    postRunnable.listener.runnable.callback.thread.handler.obtainMessage(R.string.export_error_internal_error, 222, 0, ExportState.ERROR)
            )
            postRunnable.listener.runnable.callback.thread.dismissDialog(postRunnable.listener.fragment)
            postRunnable.listener.runnable.callback.thread.isRunning = false
            return
        }

        // Unlike the first check, a finishing activity here is reported as an ERROR message rather
        // than onCancelled, and the dialog is left open.
        if (postRunnable.listener.runnable.callback.thread.activity.isFinishing) {
            postRunnable.listener.runnable.callback.thread.handler.sendMessage(postRunnable.listener.runnable.callback.thread.handler.obtainMessage(0, ExportState.ERROR))
            postRunnable.listener.runnable.callback.thread.isRunning = false
            return
        }

        postRunnable.listener.runnable.callback.thread.dismissDialog(postRunnable.listener.fragment)
        postRunnable.listener.runnable.callback.dataCallback.onSuccess(bitmap)
    }
}
