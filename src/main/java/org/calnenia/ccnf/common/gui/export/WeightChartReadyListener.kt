/*
 * Called once the weight dialog's chart view exists: it styles the chart using WeightCallback's
 * display property with the legend and no-data display on, then starts a thread running
 * WeightChartPostRunnable.
 */
package org.calnenia.ccnf.common.gui.export

import app.export.ChartReadyListener
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.export.data.ExportState

@Suppress("DEPRECATION")
internal class WeightChartReadyListener(
        val runnable: WeightChartRunnable,
        val fragment: LineChartDialogFragment
) : ChartReadyListener {
    override fun onChartReady() {
        // A finishing activity ends the export with an ERROR message and a cleared isRunning
        // rather than a cancel callback.
        if (runnable.callback.thread.activity.isFinishing) {
            runnable.callback.thread.handler.sendMessage(runnable.callback.thread.handler.obtainMessage(0, ExportState.ERROR))
            runnable.callback.thread.isRunning = false
            return
        }

        val chart = fragment.chartView
        chart.setNoDataText(runnable.callback.thread.activity.getString(R.string.chart_no_data))
        runnable.callback.thread.styleLineChartOf(chart,
                runnable.lineData,
                runnable.limitLines,
                runnable.callback.property,
                showNoData = true,
                showLegend = true
        )
        Thread(WeightChartPostRunnable(this, chart)).start()
    }
}
