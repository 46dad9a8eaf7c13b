/*
 * Final step of the line chart export, run on the main thread. It captures the chart as a bitmap,
 * dismisses the dialog and hands a LineChartPdfExport to the export thread's printAdapter, then
 * reports DONE and clears the running flag. Each earlier stop reports an ERROR state instead. All
 * state is reached through the chain callback.runnable.listener.thread.
 */
package org.calnenia.ccnf.common.gui.export

import android.util.Log
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.export.data.ExportState
import org.calnenia.ccnf.common.gui.export.pdf.LineChartPdfExport

internal class LineChartPdfRunnable(private val renderRunnable: LineChartRenderRunnable) : Runnable {
    override fun run() {
        if (renderRunnable.callback.runnable.listener.thread.activity.isFinishing()) {
            renderRunnable.callback.runnable.listener.thread.handler.sendMessage(renderRunnable.callback.runnable.listener.thread.handler.obtainMessage(0, ExportState.ERROR))
            renderRunnable.callback.runnable.listener.thread.isRunning = false
            return
        }
        // getChartBitmap may return null. That path sends ERROR with the internal error string
        // resource as what and 202 as arg1, and unlike the finishing checks it also dismisses the
        // dialog.
        val bm = renderRunnable.chart.getChartBitmap()
        if (bm == null) {
            Log.d(ExportThread.tag, "getChartBitmap failed.")
            renderRunnable.callback.runnable.listener.thread.handler.sendMessage(renderRunnable.callback.runnable.listener.thread.handler
                    .obtainMessage(R.string.export_error_internal_error, 202, 0, ExportState.ERROR))
            ExportThread.dismissDialog(renderRunnable.callback.runnable.listener.thread, renderRunnable.callback.fragment)
            renderRunnable.callback.runnable.listener.thread.isRunning = false
            return
        }
        // The activity is checked again after the capture, so a finishing activity gets neither
        // the dismiss nor the print.
        if (renderRunnable.callback.runnable.listener.thread.activity.isFinishing()) {
            renderRunnable.callback.runnable.listener.thread.handler.sendMessage(renderRunnable.callback.runnable.listener.thread.handler.obtainMessage(0, ExportState.ERROR))
            renderRunnable.callback.runnable.listener.thread.isRunning = false
            return
        }
        ExportThread.dismissDialog(renderRunnable.callback.runnable.listener.thread, renderRunnable.callback.fragment)

        // The PDF receives the listener's date, the export data's end date, the property's text
        // and the bitmap. The file name falls back to Export.pdf when the settings return null.
        ExportThread.printAdapter(renderRunnable.callback.runnable.listener.thread,
                LineChartPdfExport(renderRunnable.callback.runnable.listener.thread.activity,
                        renderRunnable.callback.runnable.listener.thread.activity.getAppContext(),
                        renderRunnable.callback.runnable.listener.thread.exportSettings.getFileName() ?: "Export.pdf",
                        renderRunnable.callback.runnable.listener.date,
                        renderRunnable.callback.runnable.listener.thread.exportData.getEndDate(),
                        renderRunnable.callback.runnable.listener.property.toString(), bm))
        renderRunnable.callback.runnable.listener.thread.handler.sendMessage(renderRunnable.callback.runnable.listener.thread.handler.obtainMessage(0, ExportState.DONE))
        renderRunnable.callback.runnable.listener.thread.isRunning = false
    }
}
