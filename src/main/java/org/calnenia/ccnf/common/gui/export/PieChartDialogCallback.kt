/*
 * Runs when the pie chart dialog reports its chart view ready. Unless the activity is finishing,
 * it fills the fragment's chart from the analysis details held by PieChartDialogRunnable, then
 * starts a new thread running PieChartRenderRunnable.
 */
package org.calnenia.ccnf.common.gui.export

import app.export.ChartReadyListener
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.export.data.ExportState

class PieChartDialogCallback internal constructor(internal val runnable: PieChartDialogRunnable, internal val fragment: PieChartDialogFragment) : ChartReadyListener {
    override fun onChartReady() {
        if (runnable.listener.thread.activity.isFinishing()) {
            runnable.listener.thread.handler.sendMessage(runnable.listener.thread.handler.obtainMessage(0, ExportState.ERROR))
            runnable.listener.thread.isRunning = false
            return
        }

        val chartWrapper = fragment.chartView
        chartWrapper.setNoDataText(runnable.listener.thread.activity.getString(R.string.chart_no_data))

        // The chart is filled in place, so the render step captures this same chart object.
        ExportThread.fillPieChartOf(runnable.listener.thread, chartWrapper, runnable.details, false)

        val r = PieChartRenderRunnable(this, chartWrapper)
        Thread(r).start()
    }
}
