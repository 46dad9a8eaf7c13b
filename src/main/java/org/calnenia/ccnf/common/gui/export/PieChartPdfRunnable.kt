/*
 * Final step of the pie chart export, run on the main thread. It captures the chart bitmap,
 * dismisses the dialog, builds a distribution report from the day summary and hands a
 * PieChartPdfExport to the export thread's printAdapter, then reports DONE and clears the running
 * flag. Each earlier stop reports an ERROR state and clears the flag. State comes through the
 * chain callback.runnable.listener.thread, and the details through callback.runnable.
 */
package org.calnenia.ccnf.common.gui.export

import android.util.Log
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.calculation.distribution.DistributionCalculator
import org.calnenia.ccnf.common.gui.export.data.ExportState
import org.calnenia.ccnf.common.gui.export.pdf.PieChartPdfExport
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices
import org.calnenia.ccnf.common.report.distribution.DistributionReport

internal class PieChartPdfRunnable(private val renderRunnable: PieChartRenderRunnable) : Runnable {
    override fun run() {
        if (renderRunnable.callback.runnable.listener.thread.activity.isFinishing()) {
            renderRunnable.callback.runnable.listener.thread.handler.sendMessage(renderRunnable.callback.runnable.listener.thread.handler.obtainMessage(0, ExportState.ERROR))
            renderRunnable.callback.runnable.listener.thread.isRunning = false
            return
        }

        // Converts the chart into a bitmap
        val bm = renderRunnable.chart.getChartBitmap()
        // A null bitmap sends ERROR with the internal error string resource as what and 0xC0 as
        // arg1. Unlike the finishing checks, this path also dismisses the dialog.
        if (bm == null) {
            Log.d(ExportThread.tag, "getChartBitmap failed.")
            renderRunnable.callback.runnable.listener.thread.handler.sendMessage(renderRunnable.callback.runnable.listener.thread.handler
                    .obtainMessage(R.string.export_error_internal_error, 0xC0, 0, ExportState.ERROR))
            ExportThread.dismissDialog(renderRunnable.callback.runnable.listener.thread, renderRunnable.callback.fragment)
            renderRunnable.callback.runnable.listener.thread.isRunning = false
            return
        }
        // The activity is rechecked after the capture, so a finishing activity gets neither the
        // dismiss nor the print.
        if (renderRunnable.callback.runnable.listener.thread.activity.isFinishing()) {
            renderRunnable.callback.runnable.listener.thread.handler.sendMessage(renderRunnable.callback.runnable.listener.thread.handler.obtainMessage(0, ExportState.ERROR))
            renderRunnable.callback.runnable.listener.thread.isRunning = false
            return
        }

        ExportThread.dismissDialog(renderRunnable.callback.runnable.listener.thread, renderRunnable.callback.fragment)

        // The summary's fat, carb, protein and alcohol values are passed to
        // DistributionCalculator.calculate in that order, and its result df feeds the report
        // below.
        val df = DistributionCalculator.calculate(renderRunnable.callback.runnable.details.summary().getValue(DaySummaryValueIndices.INDEX_FAT),
                renderRunnable.callback.runnable.details.summary().getValue(DaySummaryValueIndices.INDEX_CARB),
                renderRunnable.callback.runnable.details.summary().getValue(DaySummaryValueIndices.INDEX_PROTEIN),
                renderRunnable.callback.runnable.details.summary().getValue(DaySummaryValueIndices.INDEX_ALCOHOL))

        val meal = renderRunnable.callback.runnable.listener.thread.exportData.getMeal()
        // getMeal may return null, and then the report is created with a null meal name.
        val mealName = meal?.getName()

        val df2 = DistributionReport.create(df, renderRunnable.callback.runnable.listener.date, mealName)
        // The PDF receives the report df2 and the bitmap along with the listener's date and the
        // export end date. The file name falls back to Export.pdf when the settings return null.
        ExportThread.printAdapter(renderRunnable.callback.runnable.listener.thread,
                PieChartPdfExport(renderRunnable.callback.runnable.listener.thread.activity,
                        renderRunnable.callback.runnable.listener.thread.activity.getAppContext(),
                        renderRunnable.callback.runnable.listener.thread.exportSettings.getFileName() ?: "Export.pdf",
                        renderRunnable.callback.runnable.listener.date, renderRunnable.callback.runnable.listener.thread.exportData.getEndDate(),
                        df2, bm))
        renderRunnable.callback.runnable.listener.thread.handler.sendMessage(renderRunnable.callback.runnable.listener.thread.handler.obtainMessage(0, ExportState.DONE))
        renderRunnable.callback.runnable.listener.thread.isRunning = false
    }
}
