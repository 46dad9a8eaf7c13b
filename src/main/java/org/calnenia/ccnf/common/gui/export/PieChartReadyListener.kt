/*
 * Called once the pie dialog's chart view exists: it fills the chart from the analysis details
 * without animation, then starts a thread that posts the bitmap capture back to the main thread.
 */
package org.calnenia.ccnf.common.gui.export

import app.export.ChartReadyListener
import org.calnenia.ccnf.common.R

@Suppress("DEPRECATION")
internal class PieChartReadyListener(
        val runnable: PieDialogRunnable,
        val fragment: PieChartDialogFragment
) : ChartReadyListener {
    override fun onChartReady() {
        if (runnable.callback.thread.activity.isFinishing) {
            runnable.callback.dataCallback.onCancelled()
            return
        }

        val chart = fragment.chartView

        chart.setNoDataText(runnable.callback.thread.activity.getString(R.string.chart_no_data))
        runnable.callback.thread.fillPieChartOf(chart, runnable.details, shouldAnimate = false)

        Thread(PieChartPostRunnable(this, chart)).start()
    }
}
