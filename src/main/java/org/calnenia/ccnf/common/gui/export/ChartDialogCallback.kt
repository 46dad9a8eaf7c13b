/*
 * Runs when the chart dialog fragment reports its chart ready. It styles the fragment's combined
 * chart with the prepared data and starts a background thread with ChartRenderRunnable, which then
 * posts the bitmap step back to the main looper.
 */
package org.calnenia.ccnf.common.gui.export

import app.export.ChartReadyListener
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.export.data.ExportState

internal class ChartDialogCallback(val runnable: ChartDialogRunnable, val fragment: CombinedChartDialogFragment): ChartReadyListener {
    override fun onChartReady() {
        if (runnable.listener.thread.activity.isFinishing) {
            runnable.listener.thread.handler.sendMessage(runnable.listener.thread.handler.obtainMessage(0, ExportState.ERROR))
            ExportThread.setRunning(runnable.listener.thread, false)
            return
        }
        val chart = fragment.chartView
        chart.setNoDataText(runnable.listener.thread.activity.getString(R.string.chart_no_data))
        ExportThread.styleCombinedChartOf(runnable.listener.thread, chart, runnable.data, null, runnable.showLabels, false)
        Thread(ChartRenderRunnable(this, chart)).start()
    }
}
