/*
 * Renders the pie chart for an analysis into the export dialog and prints it with its macro split
 * as an energy distribution page, and also provides the share listener for that pie chart. As with
 * the other chart exporters, onChartReady fills the chart and a worker thread posts exportChart to
 * the main looper, where the capture dismisses the dialog and calls ExportThread.printDocumentFor.
 * In addition, exportChart derives the fat, carbohydrate, protein and alcohol split from the
 * analysis day summary. It wraps that split with the date and meal name in an
 * ExportEnergyDistribution. Each step aborts with ERROR and running cleared if the activity is
 * finishing.
 */
package app.export

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.analysis.AnalysisDetails
import app.criteria.print.EnergyDistributionPage
import app.nutrition.MacroSplit
import com.github.mikephil.charting.charts.PieChart
import export.ExportEnergyDistribution
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.export.PieChartDialogFragment
import org.calnenia.ccnf.common.gui.export.data.ExportState
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices

class PieChartExporter(
    private val exportThread: ExportThread,
    private val fragment: PieChartDialogFragment,
    private val analysis: AnalysisDetails,
    private val time: DateNoTime
) : ChartReadyListener {

    override fun onChartReady() {
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        val chart = fragment.chartView
        chart.setNoDataText(exportThread.activity.getString(R.string.chart_no_data))
        // The last argument is false here and true in the share listener.
        ExportThread.applyPieChart(exportThread, chart, analysis, false)
        // Posting from a worker thread defers capture to a later main-loop turn, behind messages
        // already queued.
        val t = Thread { scheduleExport(chart) }
        t.start()
    }

    /** Called from a worker thread; the bitmap is taken on the main thread. */
    private fun scheduleExport(chart: PieChart) {
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        Handler(Looper.getMainLooper()).post { exportChart(chart) }
    }

    private fun exportChart(chart: PieChart) {
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        // A null bitmap posts the internal-error string as what, 192 as arg1 and ERROR as obj,
        // then dismisses the dialog and clears running.
        val chartBitmap = chart.chartBitmap
        if (chartBitmap == null) {
            Log.d("ExportThread", "getChartBitmap failed.")
            exportThread.handler.sendMessage(
                exportThread.handler.obtainMessage(R.string.export_error_internal_error, 192, 0, ExportState.ERROR)
            )
            exportThread.dismissDialog(fragment)
            exportThread.running = false
            return
        }
        // Re-checked before the dialog is dismissed and the document built, so a finishing
        // activity gets no page.
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        exportThread.dismissDialog(fragment)
        // The split takes the day summary's fat, carb, protein and alcohol values in that argument
        // order, the same order DailyReportCallback uses.
        val split = MacroSplit.calculateSplit(
            analysis.daySummary.getValue(DaySummaryValueIndices.INDEX_FAT),
            analysis.daySummary.getValue(DaySummaryValueIndices.INDEX_CARB),
            analysis.daySummary.getValue(DaySummaryValueIndices.INDEX_PROTEIN),
            analysis.daySummary.getValue(DaySummaryValueIndices.INDEX_ALCOHOL)
        )
        // Null when the export data has no meal, and then passed on as a null meal name.
        val mealName = exportThread.exportData.meal?.name
        // ExportEnergyDistribution.create needs a non-null split, so the summary values must yield one.
        val distribution = ExportEnergyDistribution.FACTORY.create(split!!, time.toDate(), mealName)
        // A null file name in the export settings falls back to Export.pdf.
        val target = exportThread.exportSettings.fileName ?: "Export.pdf"
        // The page gets the distribution and the captured bitmap, dated from this exporter's date
        // to the export's end date.
        ExportThread.printDocumentFor(
            exportThread,
            EnergyDistributionPage(
                exportThread.activity,
                exportThread.activity.appContext,
                target,
                time.toDate(),
                exportThread.exportData.endDate,
                distribution,
                chartBitmap
            )
        )
    }
}

/**
 * Shares the pie chart of the analysis details; a failed save is posted with arg1 152.
 */
class PieChartShareListener(
    exportThread: ExportThread,
    private val fragment: PieChartDialogFragment,
    private val details: AnalysisDetails
) : ChartShareListener<PieChart>(exportThread, fragment, 152) {

    /**
     * Returns the dialog's pie chart for sharing.
     */
    override fun chartView(): PieChart = fragment.chartView

    override fun fill(chart: PieChart) {
        // Same fill as the exporter, with true as the last argument.
        ExportThread.applyPieChart(exportThread, chart, details, true)
    }
}
