/*
 * Runs on the background thread started by LineChartDialogCallback. After a finishing check it
 * posts LineChartPdfRunnable to the main looper, so the bitmap capture runs as a separate
 * main-thread message.
 */
package org.calnenia.ccnf.common.gui.export

import android.os.Handler
import android.os.Looper
import com.github.mikephil.charting.charts.LineChart
import org.calnenia.ccnf.common.gui.export.data.ExportState

internal class LineChartRenderRunnable(internal val callback: LineChartDialogCallback, internal val chart: LineChart) : Runnable {
    override fun run() {
        if (callback.runnable.listener.thread.activity.isFinishing()) {
            callback.runnable.listener.thread.handler.sendMessage(callback.runnable.listener.thread.handler.obtainMessage(0, ExportState.ERROR))
            callback.runnable.listener.thread.isRunning = false
            return
        }

        // Continue on the main thread, where the chart bitmap is taken
        val handler = Handler(Looper.getMainLooper())
        handler.post(LineChartPdfRunnable(this))
    }
}
