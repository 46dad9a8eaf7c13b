/*
 * Adds a CombinedChartDialogFragment over the activity's content view and registers a
 * ChartDialogCallback as its resume listener, so the export continues once the fragment is ready.
 * It carries the chart data and the label flag that the callback reads.
 */
package org.calnenia.ccnf.common.gui.export

import com.github.mikephil.charting.data.CombinedData

import org.calnenia.ccnf.common.gui.export.data.ExportState

internal class ChartDialogRunnable(
    val listener: DistributionExportListener,
    val data: CombinedData,
    val showLabels: Boolean
) : Runnable {

    override fun run() {
        if (listener.thread.activity.isFinishing) {
            listener.thread.handler.sendMessage(listener.thread.handler.obtainMessage(0, ExportState.ERROR))
            ExportThread.setRunning(listener.thread, false)
            return
        }
        val fragment = CombinedChartDialogFragment()
        fragment.resumeListener = ChartDialogCallback(this, fragment)
        val transaction = listener.thread.activity.supportFragmentManager.beginTransaction()
        try {
            transaction.add(android.R.id.content, fragment)
            transaction.commit()
        } catch (e: IllegalStateException) {
            listener.thread.handler.sendMessage(listener.thread.handler.obtainMessage(0, ExportState.ERROR))
            ExportThread.setRunning(listener.thread, false)
        }
    }
}
