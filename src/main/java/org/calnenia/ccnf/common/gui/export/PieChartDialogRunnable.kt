/*
 * On the main thread, creates the pie chart dialog fragment with a PieChartDialogCallback as its
 * resumeListener and adds the fragment over the activity's content view. The export continues only
 * through that callback.
 */
package org.calnenia.ccnf.common.gui.export

import org.calnenia.ccnf.common.gui.analysis.AnalysisDetails
import org.calnenia.ccnf.common.gui.export.data.ExportState

internal class PieChartDialogRunnable(internal val listener: PieChartExportListener, internal val details: AnalysisDetails) : Runnable {
    override fun run() {
        if (listener.thread.activity.isFinishing()) {
            listener.thread.handler.sendMessage(listener.thread.handler.obtainMessage(0, ExportState.ERROR))
            listener.thread.isRunning = false
            return
        }

        val dialog = PieChartDialogFragment()
        dialog.resumeListener = PieChartDialogCallback(this, dialog)

        val transaction = listener.thread.activity.getSupportFragmentManager().beginTransaction()
        try {
            transaction.add(android.R.id.content, dialog)
            transaction.commit()
        } catch (e: IllegalStateException) {
            listener.thread.handler.sendMessage(listener.thread.handler.obtainMessage(0, ExportState.ERROR))
            listener.thread.isRunning = false
        }
    }
}
