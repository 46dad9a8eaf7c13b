package app.export

import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import java.io.File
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
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.gui.export.PieChartDialogFragment
import org.calnenia.ccnf.common.gui.export.data.ExportState
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices

/**
 * Draws the analysis into the dialog's pie chart and prints it with the energy split. Every exit
 * path clears exportThread.running.
 */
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
        ExportThread.applyPieChart(exportThread, chart, analysis, false)
        // The worker only posts back to the main looper, so the capture runs in a later
        // main-thread message after onChartReady returns.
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
        // chartBitmap may be null. The dialog is still dismissed, and `what` carries the
        // internal-error string instead of 0.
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
        // Checked again before the dialog is dismissed and the split is computed.
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        exportThread.dismissDialog(fragment)
        // Fat, carbohydrate, protein and alcohol are read from the same summary the chart was
        // drawn from.
        val split = MacroSplit.calculateSplit(
            analysis.daySummary.getValue(DaySummaryValueIndices.INDEX_FAT),
            analysis.daySummary.getValue(DaySummaryValueIndices.INDEX_CARB),
            analysis.daySummary.getValue(DaySummaryValueIndices.INDEX_PROTEIN),
            analysis.daySummary.getValue(DaySummaryValueIndices.INDEX_ALCOHOL)
        )
        // The meal is optional, and a null name is passed through to create.
        val mealName = exportThread.exportData.meal?.name
        // ExportEnergyDistribution.create needs a non-null split, so the summary values must yield one.
        val distribution = ExportEnergyDistribution.FACTORY.create(split!!, time.toDate(), mealName)
        val target = exportThread.exportSettings.fileName ?: "Export.pdf"
        ExportThread.printDocumentFor(
            exportThread,
            EnergyDistributionPage(
                exportThread.activity,
                exportThread.activity.appContext as ICcnfAppContext,
                target,
                time.toDate(),
                exportThread.exportData.endDate,
                distribution,
                chartBitmap
            )
        )
        // DONE is sent only after printDocumentFor has returned.
        exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.DONE))
        exportThread.running = false
    }
}

/**
 * Fills the pie chart from details, saves it as an image and shares it with ACTION_SEND. Every
 * path posts ERROR or DONE and clears isRunning.
 */
class PieChartShareListener(
    private val exportThread: ExportThread,
    private val fragment: PieChartDialogFragment,
    private val details: AnalysisDetails
) : ChartReadyListener {

    override fun onChartReady() {
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        val chart = fragment.chartView
        chart.setNoDataText(exportThread.activity.getString(R.string.chart_no_data))
        ExportThread.applyPieChart(exportThread, chart, details, true)
        val runnable = Runnable {
            startExportOnMainThread(exportThread, chart, fragment)
        }
        // The background thread only posts back to the main looper, so saving runs after the
        // message that filled the chart.
        Thread(runnable).start()
    }

    private fun startExportOnMainThread(
        exportThread: ExportThread,
        chart: PieChart,
        chartFragment: PieChartDialogFragment
    ) {
        // Rechecked at each hop because the activity can finish in between.
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        Handler(Looper.getMainLooper()).post {
            exportChartAndShare(exportThread, chart, chartFragment)
        }
    }

    private fun exportChartAndShare(
        exportThread: ExportThread,
        chart: PieChart,
        chartFragment: PieChartDialogFragment
    ) {
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        // A null file name falls back to "Export".
        val chartName = exportThread.exportSettings.fileName ?: "Export"
        val appName = exportThread.activity.appContext.getAppName(exportThread.activity, true)
                .replace(' ', '_')
        val filePath = ExportThread.getImagePath(exportThread, chartName, appName, ExportThread.getImageFormat())
        var appVersion = ""
        try {
            // If the lookup fails, the version stays empty and appInfo is still built.
            appVersion = exportThread.activity.packageManager
                    .getPackageInfo(exportThread.activity.packageName, 0).versionName ?: ""
        } catch (ignored: PackageManager.NameNotFoundException) {
        }
        val appInfo = exportThread.activity.getString(R.string.export_description_prefix) +
                " " + exportThread.activity.appContext.getAppName(exportThread.activity, false) +
                " " + appVersion
        // Removes any image already at this path before saving.
        ExportThread.deleteImageFile(exportThread, filePath)
        var success = false
        try {
            // An IllegalArgumentException counts as a failed save.
            success = ExportThread.saveImageFor(exportThread, chart, chartName, appName, appInfo,
                ExportThread.getImageFormat(), 90)
        } catch (iae: IllegalArgumentException) {
            Log.e("ExportThread", "Saving PNG to gallery failed", iae)
        }
        if (!success) {
            Log.d("ExportThread", "saveToGallery failed.")
            // arg1 is 152 here, while CombinedChartExporter uses 142.
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(
                R.string.export_error_internal_error, 152, 0, ExportState.ERROR))
            ExportThread.dismissFragment(exportThread, chartFragment)
            exportThread.running = false
            return
        }
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        // the chart is now there, share it
        ExportThread.dismissFragment(exportThread, chartFragment)
        val viewIntent = Intent(Intent.ACTION_SEND)
        // Needed because the activity is started outside the calling task's flow.
        viewIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        viewIntent.type = "image/png"
        val fileUri = try {
            // Throws IllegalArgumentException when the path is not covered by the provider for
            // this authority.
            FileProvider.getUriForFile(exportThread.activity,
                ExportThread.getAuthorityFor(exportThread), File(filePath))
        } catch (se: IllegalArgumentException) {
            Log.e("ExportThread", "Unable to share exported PNG file", se)
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        viewIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
        exportThread.activity.startActivity(viewIntent)
        // Posted right after the chooser starts, not when sharing completes.
        exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.DONE))
        exportThread.running = false
    }
}
