/*
 * Turns a ready chart dialog into a shared image in three hops. onChartReady fills the chart, a
 * new thread only re-checks the activity and posts back to the main looper, and
 * exportChartAndShare saves the file and starts the send intent. Each hop first checks
 * activity.isFinishing, since the activity can close between hops. Progress reaches the export's
 * handler as messages whose obj is an ExportState; only the failed-save message uses a nonzero
 * what.
 */
package app.export

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.github.mikephil.charting.charts.Chart
import java.io.File
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.export.data.ExportState

/**
 * Once the chart view exists, fills it with data, saves it as an image and shares it with
 * ACTION_SEND. Every path ends by posting ERROR or DONE and clearing isRunning. The subclasses
 * name the chart and its data, and the arg1 that a failed save is posted with.
 */
abstract class ChartShareListener<C : Chart<*>>(
    protected val exportThread: ExportThread,
    private val fragment: DialogFragment,
    private val saveFailureCode: Int
) : ChartReadyListener {

    /** The dialog's chart view, there once the chart is ready. */
    protected abstract fun chartView(): C

    /** Puts the data into the chart. */
    protected abstract fun fill(chart: C)

    /**
     * Runs from the dialog's onResume, as ChartReadyListener describes. A finishing activity
     * aborts before chartView is asked for.
     */
    override fun onChartReady() {
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        val chart = chartView()
        chart.setNoDataText(exportThread.activity.getString(R.string.chart_no_data))
        // The chart is filled here, before the thread starts, so the data is in the chart before
        // the saving step that follows.
        fill(chart)
        val runnable = Runnable {
            startExportOnMainThread(exportThread, chart, fragment)
        }
        // The new thread does no chart work. It only hands the export back to the main looper, so
        // the save runs as a later main-thread message instead of inside onResume.
        Thread(runnable).start()
    }

    private fun startExportOnMainThread(
        exportThread: ExportThread,
        chart: C,
        chartFragment: DialogFragment
    ) {
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        // Saving the chart and calling startActivity touch views and the activity, so they run on
        // the main thread.
        Handler(Looper.getMainLooper()).post {
            exportChartAndShare(exportThread, chart, chartFragment)
        }
    }

    private fun exportChartAndShare(
        exportThread: ExportThread,
        chart: C,
        chartFragment: DialogFragment
    ) {
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        // Without a file name the image is named Export. Spaces in the app name become
        // underscores, so "My App" gives My_App in the path.
        val chartName = exportThread.exportSettings.fileName ?: "Export"
        val appName = exportThread.activity.appContext.getAppName(exportThread.activity, true)
                .replace(' ', '_')
        val filePath = ExportThread.getImagePath(exportThread, chartName, appName, ExportThread.getImageFormat())
        var appVersion = ""
        // A missing package or a null versionName leaves the version empty, and appInfo then ends
        // with a space.
        try {
            appVersion = exportThread.activity.packageManager
                    .getPackageInfo(exportThread.activity.packageName, 0).versionName ?: ""
        } catch (ignored: PackageManager.NameNotFoundException) {
        }
        val appInfo = exportThread.activity.getString(R.string.export_description_prefix) +
                " " + exportThread.activity.appContext.getAppName(exportThread.activity, false) +
                " " + appVersion
        ExportThread.deleteImageFile(exportThread, filePath)
        var success = false
        try {
            // Quality 90 goes to the save. An IllegalArgumentException counts the same as a false
            // return.
            success = ExportThread.saveImageFor(exportThread, chart, chartName, appName, appInfo,
                ExportThread.getImageFormat(), 90)
        } catch (iae: IllegalArgumentException) {
            Log.e("ExportThread", "Saving PNG to gallery failed", iae)
        }
        if (!success) {
            Log.d("ExportThread", "saveToGallery failed.")
            // Unlike the other errors, this message carries the string resource as what and the
            // subclass's saveFailureCode as arg1. The dialog is also dismissed.
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(
                R.string.export_error_internal_error, saveFailureCode, 0, ExportState.ERROR))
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
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The MIME type is fixed to image/png.
            type = "image/png"
        }
        // The file must lie under a path the FileProvider authority serves. Otherwise
        // getUriForFile throws, and the export ends with ERROR after the dialog has already been
        // dismissed.
        val fileUri = try {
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
        // DONE is posted as soon as the send activity is started, not when the user finishes
        // sharing.
        exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.DONE))
        exportThread.running = false
    }
}
