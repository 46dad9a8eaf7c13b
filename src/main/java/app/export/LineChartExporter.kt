/*
 * Renders a line chart for a weight display property, with optional limit lines, into the export
 * dialog and prints it as a dated one-page document. onChartReady fills the chart, and a worker
 * thread posts exportChart to the main looper. There the bitmap is captured, the dialog dismissed
 * and ExportThread.printDocumentFor invoked. Before each step the activity is checked, and a
 * finishing activity ends the export with an ERROR message to exportThread.handler and running
 * cleared.
 */
package app.export

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.criteria.print.DatedImagePage
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.data.LineData
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.export.LineChartDialogFragment
import org.calnenia.ccnf.common.gui.export.data.ExportState
import org.calnenia.ccnf.common.logic.weight.WeightDisplayProperty

class LineChartExporter(
    private val exportThread: ExportThread,
    private val fragment: LineChartDialogFragment,
    private val data: LineData,
    private val limitLines: List<LimitLine>?,
    private val property: WeightDisplayProperty,
    private val time: DateNoTime
) : ChartReadyListener {

    /**
     * Data, limit lines and property are applied before capture is queued; limitLines may be null,
     * and the last two arguments are fixed to false and true.
     */
    override fun onChartReady() {
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        val chart = fragment.chartView
        chart.setNoDataText(exportThread.activity.getString(R.string.chart_no_data))
        ExportThread.applyLineChart(exportThread, chart, data, limitLines, property, false, true)
        // The worker thread only posts back to the main looper, so capture runs in a later
        // main-loop turn, behind messages already queued.
        val t = Thread { scheduleExport(chart) }
        t.start()
    }

    /** Called from a worker thread; the bitmap is taken on the main thread. */
    private fun scheduleExport(chart: LineChart) {
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        Handler(Looper.getMainLooper()).post { exportChart(chart) }
    }

    private fun exportChart(chart: LineChart) {
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        // A null bitmap ends the export with the internal-error string as what, 202 as arg1 and
        // ERROR as obj. Only this path and success dismiss the dialog.
        val chartBitmap = chart.chartBitmap
        if (chartBitmap == null) {
            Log.d("ExportThread", "getChartBitmap failed.")
            exportThread.handler.sendMessage(
                exportThread.handler.obtainMessage(R.string.export_error_internal_error, 202, 0, ExportState.ERROR)
            )
            exportThread.dismissDialog(fragment)
            exportThread.running = false
            return
        }
        // Re-checked right before dismissing and printing, so no print job starts for a finishing
        // activity.
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        exportThread.dismissDialog(fragment)
        // Falls back to Export.pdf when no file name is set.
        val target = exportThread.exportSettings.fileName ?: "Export.pdf"
        // The page text is the property's toString(), dated from this exporter's date to the
        // export's end date, with the captured bitmap.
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
