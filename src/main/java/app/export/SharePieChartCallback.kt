/*
 * Draws a pie chart for the given analysis in the export dialog and returns it as a bitmap through
 * an IDataAccessCallback; nothing is saved or shared here. onChartReady fills the chart, a worker
 * thread runs scheduleExport, and exportChart on the main looper reads the bitmap, dismisses the
 * dialog and calls onSuccess. A finishing activity seen before the bitmap is read cancels the
 * callback. A finishing activity seen after that, or a null bitmap, is reported on
 * exportThread.handler with running set to false and no callback call.
 */
package app.export

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.analysis.AnalysisDetails
import com.github.mikephil.charting.charts.PieChart
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.export.PieChartDialogFragment
import org.calnenia.ccnf.common.gui.export.data.ExportState

internal class SharePieChartCallback(
    private val exportThread: ExportThread,
    private val callback: IDataAccessCallback<in Bitmap>,
    private val fragment: PieChartDialogFragment,
    private val analysisDetails: AnalysisDetails,
) : ChartReadyListener {
    companion object {
        private fun scheduleExport(
            exportThread: ExportThread,
            callback: IDataAccessCallback<in Bitmap>,
            chart: PieChart,
            fragment: PieChartDialogFragment
        ) {
            // Runs on the worker thread started by onChartReady(). The chart itself is only read in the
            // posted runnable on the main looper.
            if (exportThread.activity.isFinishing) {
                callback.onCancelled()
                return
            }

            val exportRunnable = Runnable { exportChart(exportThread, callback, chart, fragment) }
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post(exportRunnable)
        }

        private fun exportChart(
            exportThread: ExportThread,
            callback: IDataAccessCallback<in Bitmap>,
            chart: PieChart,
            fragment: PieChartDialogFragment
        ) {
            if (exportThread.activity.isFinishing) {
                callback.onCancelled()
                return
            }
            // A null bitmap is an internal error; the message carries the error string resource,
            // 222 as arg1 and ERROR.
            val returnBitmap: Bitmap? = chart.chartBitmap
            if (returnBitmap == null) {
                Log.d("ExportThread", "getChartBitmap failed.")
                exportThread.handler.sendMessage(
                    exportThread.handler.obtainMessage(
                        R.string.export_error_internal_error,
                        222,
                        0,
                        ExportState.ERROR
                    )
                )
                ExportThread.dismissFragment(exportThread, fragment)
                exportThread.running = false
                return
            }
            // Unlike the earlier checks, a finishing activity here does not call onCancelled; it
            // sends ERROR, sets running to false and drops the bitmap.
            if (exportThread.activity.isFinishing) {
                exportThread.handler.sendMessage(
                    exportThread.handler.obtainMessage(
                        0,
                        ExportState.ERROR
                    )
                )
                exportThread.running = false
                return
            }

            // Close the dialog
            ExportThread.dismissFragment(exportThread, fragment)

            // Return the bitmap
            callback.onSuccess(returnBitmap)
        }
    }

    override fun onChartReady() {
        if (exportThread.activity.isFinishing) {
            callback.onCancelled()
            return
        }

        // The no-data text is set before applyPieChart, so an empty analysis shows the
        // chart_no_data string.
        val chart = fragment.chartView
        chart.setNoDataText(exportThread.activity.getString(R.string.chart_no_data))
        // Legend and description are left out of the pie chart for the export.
        ExportThread.applyPieChart(exportThread, chart, analysisDetails, drawChartLabels = false)

        // The worker thread only checks for a finishing activity and posts; the chart is read
        // again only on the main looper.
        val exportRunnable =
            Runnable { scheduleExport(exportThread, callback, chart, fragment) }
        Thread(exportRunnable).start()
    }
}
