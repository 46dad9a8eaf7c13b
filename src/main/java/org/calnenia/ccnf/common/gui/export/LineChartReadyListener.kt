/*
 * Called once the line-chart dialog's chart view exists: it styles that chart with the export's
 * line data and limit lines, then starts a short-lived thread whose only job is to post the bitmap
 * capture back to the main thread.
 */
package org.calnenia.ccnf.common.gui.export

import app.export.ChartReadyListener
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.logic.weight.WeightDisplayProperty

@Suppress("DEPRECATION")
internal class LineChartReadyListener(
        val runnable: LineDialogRunnable,
        val fragment: LineChartDialogFragment
) : ChartReadyListener {
    override fun onChartReady() {
        if (runnable.thread.activity.isFinishing) {
            runnable.callback.onCancelled()
            return
        }

        val chart = fragment.chartView
        chart.setNoDataText(runnable.thread.activity.getString(R.string.chart_no_data))
        // The weight property is fixed here, and the legend and no-data display are both off,
        // unlike the weight export path.
        runnable.thread.styleLineChartOf(
                chart,
                runnable.lineData,
                runnable.limitLines,
                WeightDisplayProperty.WEIGHT,
                showNoData = false,
                showLegend = false
        )

        Thread(LineChartPostRunnable(this, chart)).start()
    }
}
