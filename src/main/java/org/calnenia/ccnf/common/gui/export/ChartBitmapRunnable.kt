/*
 * Runs on the main looper as the last step of the chart export. It takes the rendered chart
 * bitmap, hands it to a LineChartPdfExport through ExportThread.printAdapter, and reports the end
 * state as a message on the export thread's handler. Every exit path ends with
 * ExportThread.setRunning(thread, false). All state is reached through the chain renderRunnable,
 * dialogCallback, runnable, listener and thread.
 */
package org.calnenia.ccnf.common.gui.export

import android.util.Log

import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.export.pdf.LineChartPdfExport
import org.calnenia.ccnf.common.gui.export.data.ExportState

internal class ChartBitmapRunnable(private val renderRunnable: ChartRenderRunnable) : Runnable {

    override fun run() {
        // If the activity is already finishing, only an ERROR message is sent; the dialog is not
        // dismissed and nothing is printed.
        if (renderRunnable.dialogCallback.runnable.listener.thread.activity.isFinishing) {
            renderRunnable.dialogCallback.runnable.listener.thread.handler.sendMessage(renderRunnable.dialogCallback.runnable.listener.thread.handler.obtainMessage(0, ExportState.ERROR))
            ExportThread.setRunning(renderRunnable.dialogCallback.runnable.listener.thread, false)
            return
        }
        val bitmap = renderRunnable.chart.getChartBitmap()
        if (bitmap == null) {
            Log.d(ExportThread.TAG, "getChartBitmap failed.")
            // The failure message carries the internal-error string resource as its what field and
            // ERROR as its object. The dialog fragment is dismissed before the running flag is
            // cleared.
            renderRunnable.dialogCallback.runnable.listener.thread.handler.sendMessage(renderRunnable.dialogCallback.runnable.listener.thread.handler.obtainMessage(R.string.export_error_internal_error, 182, 0, ExportState.ERROR))
            ExportThread.dismissDialog(renderRunnable.dialogCallback.runnable.listener.thread, renderRunnable.dialogCallback.fragment)
            ExportThread.setRunning(renderRunnable.dialogCallback.runnable.listener.thread, false)
            return
        }
        // Checked again after taking the bitmap, so no print starts for an activity that began
        // finishing in the meantime.
        if (renderRunnable.dialogCallback.runnable.listener.thread.activity.isFinishing) {
            renderRunnable.dialogCallback.runnable.listener.thread.handler.sendMessage(renderRunnable.dialogCallback.runnable.listener.thread.handler.obtainMessage(0, ExportState.ERROR))
            ExportThread.setRunning(renderRunnable.dialogCallback.runnable.listener.thread, false)
            return
        }
        ExportThread.dismissDialog(renderRunnable.dialogCallback.runnable.listener.thread, renderRunnable.dialogCallback.fragment)
        val fileName = renderRunnable.dialogCallback.runnable.listener.thread.exportSettings.fileName ?: "Export.pdf"
        // The PDF spans listener.date through exportData.endDate, is titled with the listener's
        // property text and uses the configured file name, or Export.pdf when none is set.
        ExportThread.printAdapter(renderRunnable.dialogCallback.runnable.listener.thread, LineChartPdfExport(renderRunnable.dialogCallback.runnable.listener.thread.activity, renderRunnable.dialogCallback.runnable.listener.thread.activity.appContext, fileName, renderRunnable.dialogCallback.runnable.listener.date, renderRunnable.dialogCallback.runnable.listener.thread.exportData.endDate, renderRunnable.dialogCallback.runnable.listener.property.toString(), bitmap))
        // DONE is sent only after the print hand-off, and before the running flag is cleared.
        renderRunnable.dialogCallback.runnable.listener.thread.handler.sendMessage(renderRunnable.dialogCallback.runnable.listener.thread.handler.obtainMessage(0, ExportState.DONE))
        ExportThread.setRunning(renderRunnable.dialogCallback.runnable.listener.thread, false)
    }
}
