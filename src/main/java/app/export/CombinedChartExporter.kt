package app.export

import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import java.io.File
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.criteria.print.DatedImagePage
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.data.CombinedData
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.gui.export.CombinedChartDialogFragment
import org.calnenia.ccnf.common.gui.export.data.ExportState
import org.calnenia.ccnf.common.logic.myday.DisplayProperty

/**
 * Draws the prepared combined data into the dialog's chart and prints it as a dated single-image
 * page. Every exit path clears exportThread.running, whether it ends in ERROR or DONE.
 */
class CombinedChartExporter(
    private val exportThread: ExportThread,
    private val fragment: CombinedChartDialogFragment,
    private val data: CombinedData,
    private val showValues: Boolean,
    private val time: DateNoTime,
    private val property: DisplayProperty
) : ChartReadyListener {

    override fun onChartReady() {
        // The activity may be closing while the dialog lays out. In that case this reports ERROR
        // and stops without touching its views.
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        val chart = fragment.chartView
        chart.setNoDataText(exportThread.activity.getString(R.string.chart_no_data))
        ExportThread.applyCombinedChart(exportThread, chart, data, null, showValues, false)
        // The worker only posts back to the main looper, so the capture runs in a later
        // main-thread message after onChartReady has returned.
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
        // chartBitmap may be null. The dialog is still dismissed, and `what` carries the
        // internal-error string, which the other ERROR sends leave at 0.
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
        // Checked again before the dialog is dismissed and printing starts.
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        exportThread.dismissDialog(fragment)
        // Falls back to "Export.pdf" when the settings hold no file name.
        val target = exportThread.exportSettings.fileName ?: "Export.pdf"
        ExportThread.printDocumentFor(
            exportThread,
            DatedImagePage(
                exportThread.activity,
                exportThread.activity.appContext as ICcnfAppContext,
                target,
                time.toDate(),
                exportThread.exportData.endDate,
                property.toString(),
                chartBitmap
            )
        )
        // DONE is sent only after printDocumentFor has returned.
        exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.DONE))
        exportThread.running = false
    }
}

/**
 * Once the chart view exists, fills it with data, saves it as an image and shares it with
 * ACTION_SEND. Every path ends by posting ERROR or DONE and clearing isRunning.
 */
class CombinedChartShareListener(
    private val exportThread: ExportThread,
    private val fragment: CombinedChartDialogFragment,
    private val data: CombinedData,
    private val multipleItems: Boolean
) : ChartReadyListener {

    override fun onChartReady() {
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        val chart = fragment.chartView
        chart.setNoDataText(exportThread.activity.getString(R.string.chart_no_data))
        ExportThread.applyCombinedChart(exportThread, chart, data, null, multipleItems, true)
        val runnable = Runnable {
            startExportOnMainThread(exportThread, chart, fragment)
        }
        // The background thread only posts back to the main looper. Saving therefore runs in a
        // later main-thread message than the one that filled the chart.
        Thread(runnable).start()
    }

    private fun startExportOnMainThread(
        exportThread: ExportThread,
        chart: CombinedChart,
        chartFragment: CombinedChartDialogFragment
    ) {
        // Rechecked at each step because the activity can finish between the thread hops.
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
        chart: CombinedChart,
        chartFragment: CombinedChartDialogFragment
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
            // If the package lookup fails, the version stays empty and appInfo still gets built.
            appVersion = exportThread.activity.packageManager
                    .getPackageInfo(exportThread.activity.packageName, 0).versionName ?: ""
        } catch (ignored: PackageManager.NameNotFoundException) {
        }
        val appInfo = exportThread.activity.getString(R.string.export_description_prefix) +
                " " + exportThread.activity.appContext.getAppName(exportThread.activity, false) +
                " " + appVersion
        // Clears any image left at the same path before the new one is written.
        ExportThread.deleteImageFile(exportThread, filePath)
        var success = false
        try {
            // An IllegalArgumentException is treated the same as a false result.
            success = ExportThread.saveImageFor(exportThread, chart, chartName, appName, appInfo,
                ExportThread.getImageFormat(), 90)
        } catch (iae: IllegalArgumentException) {
            Log.e("ExportThread", "Saving PNG to gallery failed", iae)
        }
        if (!success) {
            Log.d("ExportThread", "saveToGallery failed.")
            // arg1 here is 142, while PieChartExporter uses 152 for the same failure.
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(
                R.string.export_error_internal_error, 142, 0, ExportState.ERROR))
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
        val viewIntent = Intent(Intent.ACTION_SEND).apply {
            // Needed because the activity is started outside the calling task's flow.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            type = "image/png"
        }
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
        // DONE is posted as soon as the share chooser is started, not after sharing finishes.
        exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.DONE))
        exportThread.running = false
    }
}
