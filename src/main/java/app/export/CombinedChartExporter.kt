/*
 * Renders a combined chart of the given data into the export dialog and prints it as a dated
 * one-page document, and also provides the share listener for the same chart. onChartReady fills
 * the dialog's chart. A short-lived worker thread then posts exportChart back to the main looper,
 * where the bitmap is taken, the dialog dismissed and ExportThread.printDocumentFor called. Each
 * step first checks whether the activity is finishing. If it is, the step posts an ERROR message
 * to exportThread.handler and clears exportThread.running, so the export ends without a document.
 */
package app.export

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.criteria.print.DatedImagePage
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.data.CombinedData
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.export.CombinedChartDialogFragment
import org.calnenia.ccnf.common.gui.export.data.ExportState
import org.calnenia.ccnf.common.logic.myday.DisplayProperty

class CombinedChartExporter(
    private val exportThread: ExportThread,
    private val fragment: CombinedChartDialogFragment,
    private val data: CombinedData,
    private val showValues: Boolean,
    private val time: DateNoTime,
    private val property: DisplayProperty
) : ChartReadyListener {

    /**
     * Fills the chart before any capture is queued, so the capture in exportChart sees the applied
     * data. Value display follows showValues, and the last argument is false here, while the share
     * listener passes true.
     */
    override fun onChartReady() {
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        val chart = fragment.chartView
        // Text the chart shows when the data holds no entries.
        chart.setNoDataText(exportThread.activity.getString(R.string.chart_no_data))
        ExportThread.applyCombinedChart(exportThread, chart, data, null, showValues, false)
        // The worker thread only hops back through the main looper, so exportChart runs in a later
        // main-loop turn, queued behind messages already pending, rather than inside this call.
        val t = Thread { scheduleExport(chart) }
        t.start()
    }

    /** Called from a worker thread; the bitmap is taken on the main thread. */
    private fun scheduleExport(chart: CombinedChart) {
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        Handler(Looper.getMainLooper()).post { exportChart(chart) }
    }

    private fun exportChart(chart: CombinedChart) {
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        // Read on the main thread. A null bitmap aborts with the internal-error string as the
        // message's what, 182 as arg1 and ERROR as obj, and unlike the finishing checks it also
        // dismisses the dialog.
        val chartBitmap = chart.chartBitmap
        if (chartBitmap == null) {
            Log.d("ExportThread", "getChartBitmap failed.")
            exportThread.handler.sendMessage(
                exportThread.handler.obtainMessage(R.string.export_error_internal_error, 182, 0, ExportState.ERROR)
            )
            exportThread.dismissDialog(fragment)
            exportThread.running = false
            return
        }
        // Checked once more right before the dialog is dismissed and the document printed, so a
        // finishing activity gets no print job.
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        exportThread.dismissDialog(fragment)
        // A null file name in the export settings falls back to Export.pdf.
        val target = exportThread.exportSettings.fileName ?: "Export.pdf"
        // The page carries this exporter's date, the export's end date, the property's toString()
        // as text and the captured bitmap.
        ExportThread.printDocumentFor(
            exportThread,
            DatedImagePage(
                exportThread.activity,
                exportThread.activity.appContext,
                target,
                time.toDate(),
                exportThread.exportData.endDate,
                property.toString(),
                chartBitmap
            )
        )
    }
}

/**
 * Shares the combined chart of the data; a failed save is posted with arg1 142.
 */
class CombinedChartShareListener(
    exportThread: ExportThread,
    private val fragment: CombinedChartDialogFragment,
    private val data: CombinedData,
    private val multipleItems: Boolean
) : ChartShareListener<CombinedChart>(exportThread, fragment, 142) {

    /**
     * Returns the chart view held by the dialog fragment.
     */
    override fun chartView(): CombinedChart = fragment.chartView

    override fun fill(chart: CombinedChart) {
        // Same fill as the exporter, except multipleItems goes where showValues does and the last
        // argument is true.
        ExportThread.applyCombinedChart(exportThread, chart, data, null, multipleItems, true)
    }
}
