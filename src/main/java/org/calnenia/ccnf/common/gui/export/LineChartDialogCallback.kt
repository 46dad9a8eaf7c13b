/*
 * Runs when the line chart dialog reports its chart view ready. Unless the activity is finishing,
 * it styles the fragment's chart with the data and limit lines held by the dialog runnable. It
 * then starts a new thread running LineChartRenderRunnable, which carries the export on.
 */
package org.calnenia.ccnf.common.gui.export

import app.export.ChartReadyListener
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.export.data.ExportState

class LineChartDialogCallback internal constructor(internal val runnable: LineChartDialogRunnable, internal val fragment: LineChartDialogFragment) : ChartReadyListener {
    override fun onChartReady() {
        if (runnable.listener.thread.activity.isFinishing()) {
            runnable.listener.thread.handler.sendMessage(runnable.listener.thread.handler.obtainMessage(0, ExportState.ERROR))
            runnable.listener.thread.isRunning = false
            return
        }

        // The fragment's chartView is styled in place, so the render step reads this same chart
        // object.
        val chartWrapper = fragment.chartView
        chartWrapper.setNoDataText(runnable.listener.thread.activity.getString(R.string.chart_no_data))
        ExportThread.styleLineChartOf(runnable.listener.thread, chartWrapper, runnable.data, runnable.limitLines,
                runnable.listener.property, false, true)

        val r = LineChartRenderRunnable(this, chartWrapper)
        Thread(r).start()
    }
}
