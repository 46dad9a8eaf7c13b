/*
 * Main-thread step of the weight export: it adds a LineChartDialogFragment over the activity's
 * content view, with no arguments bundle, and wires it to a WeightChartReadyListener that carries
 * the line data and limit lines.
 */
package org.calnenia.ccnf.common.gui.export

import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.components.LimitLine
import org.calnenia.ccnf.common.gui.export.data.ExportState

@Suppress("DEPRECATION")
internal class WeightChartRunnable(
        val callback: WeightCallback,
        val lineData: LineData,
        val limitLines: List<LimitLine>?
) : Runnable {
    override fun run() {
        if (callback.thread.activity.isFinishing) {
            callback.thread.handler.sendMessage(callback.thread.handler.obtainMessage(0, ExportState.ERROR))
            callback.thread.isRunning = false
            return
        }

        val d = LineChartDialogFragment()
        d.resumeListener = WeightChartReadyListener(this, d)
        val ft = callback.thread.activity.supportFragmentManager.beginTransaction()
        // Like a finishing activity above, a commit failure is reported only as an ERROR message
        // with isRunning cleared.
        try {
            ft.add(android.R.id.content, d)
            ft.commit()
        } catch (e: IllegalStateException) {
            callback.thread.handler.sendMessage(callback.thread.handler.obtainMessage(0, ExportState.ERROR))
            callback.thread.isRunning = false
        }
    }
}
