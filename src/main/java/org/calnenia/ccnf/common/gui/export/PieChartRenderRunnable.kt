/*
 * Runs on the background thread started by PieChartDialogCallback. Unless the activity is
 * finishing, it posts PieChartPdfRunnable to the main looper, so the bitmap capture runs as a
 * separate main-thread message.
 */
package org.calnenia.ccnf.common.gui.export

import android.os.Handler
import android.os.Looper
import com.github.mikephil.charting.charts.PieChart
import org.calnenia.ccnf.common.gui.export.data.ExportState

internal class PieChartRenderRunnable(internal val callback: PieChartDialogCallback, internal val chart: PieChart) : Runnable {
    override fun run() {
        if (callback.runnable.listener.thread.activity.isFinishing()) {
            callback.runnable.listener.thread.handler.sendMessage(callback.runnable.listener.thread.handler.obtainMessage(0, ExportState.ERROR))
            callback.runnable.listener.thread.isRunning = false
            return
        }

        // Continue on the main thread, where the chart bitmap is taken
        val h = Handler(Looper.getMainLooper())
        h.post(PieChartPdfRunnable(this))
    }


}
