/*
 * On the main thread, creates the line chart dialog fragment, sets a LineChartDialogCallback as
 * its resumeListener and adds the fragment over the activity's content view. The export resumes
 * only when that callback fires.
 */
package org.calnenia.ccnf.common.gui.export

import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.data.LineData
import org.calnenia.ccnf.common.gui.export.data.ExportState

internal class LineChartDialogRunnable(internal val listener: LineChartExportListener, internal val data: LineData, internal val limitLines: List<LimitLine>?) : Runnable {
    override fun run() {
        if (listener.thread.activity.isFinishing()) {
            listener.thread.handler.sendMessage(listener.thread.handler.obtainMessage(0, ExportState.ERROR))
            listener.thread.isRunning = false
            return
        }

        val dialog = LineChartDialogFragment()
        // This is set before the transaction, so the callback is in place before the fragment is
        // added.
        dialog.resumeListener = LineChartDialogCallback(this, dialog)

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
