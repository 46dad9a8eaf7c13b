/*
 * Draws one line chart in the export dialog into a bitmap and returns it through an
 * IDataAccessCallback. onChartReady fills the chart on the calling thread, and a new worker thread
 * runs scheduleExport. That function posts exportChart to the main looper, where the bitmap is
 * read, the dialog is dismissed and the bitmap is handed on. A finishing activity at any of the
 * four checks ends with callback.onCancelled, while a missing bitmap is reported through
 * exportThread.handler instead.
 */
package app.export

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.data.LineData
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.export.LineChartDialogFragment
import org.calnenia.ccnf.common.gui.export.data.ExportState
import org.calnenia.ccnf.common.logic.weight.WeightDisplayProperty

/**
 * Callback which is used to export one line chart instance.
 *
 */
internal class LineChartExportCallback(
    private val exportThread: ExportThread,
    private val callback: IDataAccessCallback<in Bitmap>,
    private val fragment: LineChartDialogFragment,
    private val data: LineData,
    private val limitLines: List<*>?,
) : ChartReadyListener {
    companion object {
        private fun scheduleExport(
            exportThread: ExportThread,
            callback: IDataAccessCallback<in Bitmap>,
            chart: LineChart,
            fragment: LineChartDialogFragment
        ) {
            // Runs on the worker thread started by onChartReady(). A finishing activity ends the export
            // through callback.onCancelled.
            if (exportThread.activity.isFinishing) {
                callback.onCancelled()
                return
            }

            val exportRunnable = Runnable { exportChart(exportThread, callback, chart, fragment) }
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post(exportRunnable)
        }

        /**
         * Runs on the main thread as the runnable posted by scheduleExport.
         */
        private fun exportChart(
            exportThread: ExportThread,
            callback: IDataAccessCallback<in Bitmap>,
            chart: LineChart,
            fragment: LineChartDialogFragment
        ) {
            if (exportThread.activity.isFinishing) {
                callback.onCancelled()
                return
            }
            // The bitmap can be null, and a null bitmap is handled as an internal error.
            val returnBitmap: Bitmap? = chart.chartBitmap
            if (returnBitmap == null) {
                Log.d("ExportThread", "getChartBitmap failed.")
                // The message carries the error string resource as what, 212 as arg1 and ERROR as
                // obj. The callback is not called on this path; the dialog is dismissed and
                // running is set to false.
                exportThread.handler.sendMessage(
                    exportThread.handler.obtainMessage(
                        R.string.export_error_internal_error,
                        212,
                        0,
                        ExportState.ERROR
                    )
                )
                ExportThread.dismissFragment(exportThread, fragment)
                exportThread.running = false
                return
            }
            // Checked again after the bitmap is taken; if the activity is finishing now, the
            // bitmap is dropped and the callback cancelled.
            if (exportThread.activity.isFinishing) {
                callback.onCancelled()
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

        // The no-data text is set before the data is applied, so an empty data set shows the
        // chart_no_data string.
        val chart = fragment.chartView
        chart.setNoDataText(exportThread.activity.getString(R.string.chart_no_data))
        // Always drawn as weight, with legend and values off, whatever the data holds.
        ExportThread.applyLineChart(
            exportThread,
            chart,
            data,
            limitLines as List<LimitLine>?,
            WeightDisplayProperty.WEIGHT,
            drawDescription = false,
            drawChartLabels = false
        )

        // This thread only does the finishing check and the post; the chart is touched again only
        // on the main looper.
        val exportRunnable = Runnable { scheduleExport(exportThread, callback, chart, fragment) }
        Thread(exportRunnable).start()
    }
}
