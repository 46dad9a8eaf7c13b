/*
 * Draws a line chart in the export dialog, saves it as an image file and opens the system share
 * sheet for it. onChartReady fills the chart with the requested weight property, a worker thread
 * runs scheduleExport, and exportAndShare then runs on the main looper to save, dismiss the dialog
 * and start the share intent. There is no result callback; each outcome is an ERROR or DONE
 * message on exportThread.handler. Every return path sets exportThread.running to false, unless
 * the work is posted on to exportAndShare.
 */
package app.export

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.data.LineData
import java.io.File
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.export.LineChartDialogFragment
import org.calnenia.ccnf.common.gui.export.data.ExportState
import org.calnenia.ccnf.common.logic.weight.WeightDisplayProperty

internal class ShareLineChartCallback(
    private val exportThread: ExportThread,
    private val fragment: LineChartDialogFragment,
    private val data: LineData,
    private val limitLines: List<*>?,
    private val property: WeightDisplayProperty,
) : ChartReadyListener {
    companion object {
        private fun scheduleExport(
            exportThread: ExportThread,
            chart: LineChart,
            fragment: LineChartDialogFragment
        ) {
            // This runs on the worker thread started by onChartReady(), so the activity may have begun
            // finishing since then. In that case it reports ERROR and stops instead of posting.
            if (exportThread.activity.isFinishing) {
                // what is 0 and obj is ERROR, the same form used by the other finishing checks in
                // this class.
                exportThread.handler.sendMessage(
                    exportThread.handler.obtainMessage(
                        0,
                        ExportState.ERROR
                    )
                )
                exportThread.running = false
                return
            }

            Handler(Looper.getMainLooper()).post { exportAndShare(exportThread, chart, fragment) }
        }

        private fun exportAndShare(
            exportThread: ExportThread,
            chart: LineChart,
            fragment: LineChartDialogFragment
        ) {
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

            // Without a configured file name, the prefix is Export.
            val fileName = exportThread.exportSettings.fileName
            val fileNamePrefix = if (fileName != null) fileName else "Export"
            var appName = exportThread.activity.appContext.getAppName(exportThread.activity, true)
            // Spaces become underscores for the file name, so "My App" gives "My_App". The
            // description below asks for the name with false and does not replace spaces.
            appName = appName.replace(' ', '_')
            // This path is built from the same prefix, app name and format that saveImageFor
            // receives; it is deleted before saving and shared afterwards.
            val filePath =
                ExportThread.getImagePath(exportThread, fileNamePrefix, appName, ExportThread.getImageFormat())
            // The version stays empty when the package has no versionName or cannot be found,
            // which leaves a trailing space in the description.
            var appVersion: String? = ""
            try {
                val pInfo = exportThread.activity.packageManager
                    .getPackageInfo(exportThread.activity.packageName, 0)
                val version = pInfo.versionName
                if (null != version) {
                    appVersion = version
                }
            } catch (ignored: PackageManager.NameNotFoundException) {
            }

            // The description is the prefix string, the app name and the version, joined by single
            // spaces.
            val description = exportThread.activity.getString(R.string.export_description_prefix) + " " +
                    exportThread.activity.appContext.getAppName(exportThread.activity, false) + " " + appVersion

            // Delete old file
            ExportThread.deleteImageFile(exportThread, filePath)

            // An IllegalArgumentException from saving is logged and counted as a failure, the same
            // as a false return.
            val success =
                try {
                    ExportThread.saveImageFor(
                        exportThread,
                        chart,
                        fileNamePrefix,
                        appName,
                        description,
                        ExportThread.getImageFormat(),
                        90
                    )
                } catch (e: IllegalArgumentException) {
                    Log.e("ExportThread", "Saving PNG to gallery failed", e)
                    false
                }
            // On failure the message carries the error string resource, 162 as arg1 and ERROR; the
            // dialog is dismissed and control falls through to the final running = false.
            if (!success) {
                Log.d("ExportThread", "saveToGallery failed.")
                exportThread.handler.sendMessage(
                    exportThread.handler.obtainMessage(
                        R.string.export_error_internal_error,
                        162, 0, ExportState.ERROR
                    )
                )
                ExportThread.dismissFragment(exportThread, fragment)
            } else {
                // Checked again after saving; if the activity is finishing now, the saved file is
                // not shared.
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

                ExportThread.dismissFragment(exportThread, fragment)

                // The intent gets FLAG_ACTIVITY_NEW_TASK and the image/png type before the stream
                // URI is added.
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                shareIntent.setType("image/png")
                // FileProvider.getUriForFile throws IllegalArgumentException when the file lies
                // outside the paths configured for that authority. The share is then dropped with
                // ERROR, after the dialog has already been dismissed.
                try {
                    shareIntent.putExtra(
                        Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(
                            exportThread.activity,
                            ExportThread.getAuthorityFor(exportThread),
                            File(filePath)
                        )
                    )
                } catch (e: IllegalArgumentException) {
                    Log.e("ExportThread", "Unable to share exported PNG file", e)
                    exportThread.handler.sendMessage(
                        exportThread.handler.obtainMessage(
                            0,
                            ExportState.ERROR
                        )
                    )
                    exportThread.running = false
                    return
                }
                // DONE is sent right after the share activity starts, not after the user finishes
                // sharing.
                exportThread.activity.startActivity(shareIntent)

                exportThread.handler.sendMessage(
                    exportThread.handler.obtainMessage(
                        0,
                        ExportState.DONE
                    )
                )
            }
            exportThread.running = false
        }
    }

    override fun onChartReady() {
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

        val chart = fragment.chartView
        chart.setNoDataText(exportThread.activity.getString(R.string.chart_no_data))
        // Unlike LineChartExportCallback, the chart is drawn with the given property and with the
        // description and labels on.
        ExportThread.applyLineChart(
            exportThread,
            chart,
            data,
            limitLines as List<LimitLine>?,
            property,
            drawDescription = true,
            drawChartLabels = true
        )

        // Saving and sharing wait for the main looper through scheduleExport; this thread only
        // checks for a finishing activity.
        val exportRunnable = Runnable {
            scheduleExport(
                exportThread,
                chart,
                fragment
            )
        }
        Thread(exportRunnable).start()
    }
}
