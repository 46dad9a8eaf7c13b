/*
 * Runs on the thread started by ChartDialogCallback. It checks once more that the activity is not
 * finishing, then posts ChartBitmapRunnable to the main looper, where the bitmap is taken and
 * printed.
 */
package org.calnenia.ccnf.common.gui.export

import android.os.Handler
import android.os.Looper

import com.github.mikephil.charting.charts.CombinedChart

import org.calnenia.ccnf.common.gui.export.data.ExportState

internal class ChartRenderRunnable(val dialogCallback: ChartDialogCallback, val chart: CombinedChart) : Runnable {

    override fun run() {
        if (dialogCallback.runnable.listener.thread.activity.isFinishing) {
            dialogCallback.runnable.listener.thread.handler.sendMessage(dialogCallback.runnable.listener.thread.handler.obtainMessage(0, ExportState.ERROR))
            ExportThread.setRunning(dialogCallback.runnable.listener.thread, false)
            return
        }
        Handler(Looper.getMainLooper()).post(ChartBitmapRunnable(this))
    }
}
