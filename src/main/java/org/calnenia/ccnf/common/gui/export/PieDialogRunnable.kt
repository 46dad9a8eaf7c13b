/*
 * Main-thread step of the pie-chart export that adds a PieChartDialogFragment over the activity's
 * content view and wires it to a PieChartReadyListener.
 */
package org.calnenia.ccnf.common.gui.export

import org.calnenia.ccnf.common.gui.analysis.AnalysisDetails
import org.calnenia.ccnf.common.gui.export.data.ExportState

@Suppress("DEPRECATION")
internal class PieDialogRunnable(
        val callback: PieCallback,
        val details: AnalysisDetails
) : Runnable {
    override fun run() {
        if (callback.thread.activity.isFinishing) {
            callback.dataCallback.onCancelled()
            return
        }

        val d = PieChartDialogFragment()
        // The listener is attached before the commit, so it is set when the fragment reports
        // readiness.
        d.resumeListener = PieChartReadyListener(this, d)
        val ft = callback.thread.activity.supportFragmentManager.beginTransaction()
        try {
            ft.add(android.R.id.content, d)
            ft.commit()
        } catch (e: IllegalStateException) {
            callback.thread.handler.sendMessage(callback.thread.handler.obtainMessage(0, ExportState.ERROR))
            callback.thread.isRunning = false
        }
    }
}
