/*
 * Exports a chart as a PNG image and hands it to a share chooser, reporting progress as
 * ExportState values through the supplied Handler. export() checks the settings, sets the running
 * flag, and starts a worker thread that picks a path by settings type. Weight and analysis charts
 * are drawn in a dialog fragment that this class adds to the activity. Combined and pie charts are
 * first requested from a DateActivity, which answers through a listener that then adds the
 * fragment. Once the fragment reports its chart ready, the chart is filled and a save step is
 * posted to the main looper: it saves the image, dismisses the fragment, sends an ACTION_SEND
 * intent and clears the running flag.
 */
package org.calnenia.ccnf.common.gui.export

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment

import app.export.ChartReadyListener

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.CombinedData

import java.io.File

import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.analysis.AnalysisChartListener
import org.calnenia.ccnf.common.gui.analysis.AnalysisDetails
import org.calnenia.ccnf.common.gui.export.data.ExportState

/**
 * Drives a single chart export at a time for the given activity. The handler receives every status
 * message: on errors a string resource is passed as the message's what, and the ExportState is
 * passed as obj. The fileProviderAuthority is used to turn the saved file into a shareable content
 * URI.
 */
class ExportThread(
    val activity: BaseActivity,
    val handler: Handler,
    val exportSettings: ExportSettings,
    private val fileProviderAuthority: String
) {
    /**
     * True from the moment export() passes its guard until one of the paths sends its final DONE
     * or ERROR message. It is written from the worker thread, the UI thread and helper threads.
     * While it is true, export() returns at once without doing anything.
     */
    private var running = false

    /**
     * Builds an absolute path under <external storage>/DCIM/Camera as relativePath, then "_" and
     * suffix if suffix is non-empty, then "." and the lowercased format name. For example, with
     * storage root "/sdcard", relativePath "Report", suffix "My_App" and PNG, the result is
     * "/sdcard/DCIM/Camera/Report_My_App.png". The same path is both deleted before saving and
     * shared afterwards.
     */
    private fun buildImagePath(
        relativePath: String,
        suffix: String,
        format: Bitmap.CompressFormat
    ): String {
        val sb = StringBuilder()
        sb.append(Environment.getExternalStorageDirectory().absolutePath)
            .append(File.separator).append(Environment.DIRECTORY_DCIM)
            .append(File.separator).append("Camera")
            .append(File.separator).append(relativePath)
        // An empty suffix adds no underscore, so "Report" with suffix "" becomes "Report.png".
        if (suffix != null && !suffix.isEmpty()) {
            sb.append("_").append(suffix)
        }
        // The extension comes from the enum constant's name: PNG gives "png" and JPEG gives
        // "jpeg".
        sb.append(".").append(format.name.lowercase())
        return sb.toString()
    }

    /**
     * File.delete() returns false when no file exists, and that result is ignored, so deleting a
     * missing image is not an error.
     */
    private fun deleteImage(absoluteImagePath: String) {
        File(absoluteImagePath).delete()
    }

    // Wait until the dialog has been added, then dismiss it
    private fun dismissDialog(fragment: DialogFragment) {
        // Counts the polls made so far. Each pass checks isAdded, then the limit, then sleeps 15
        // ms. The loop gives up once count reaches 201, which is about 201 × 15 ms ≈ 3 s, and in
        // that case the fragment is left as it is.
        var count = 0
        do {
            // isAdded turns true only after the fragment manager has run the add transaction, and
            // commit() only schedules that transaction. That is why this method polls instead of
            // dismissing right away.
            if (fragment.isAdded) {
                fragment.dismiss()
                break
            }

            // Safe-guard against deadlock. We should be over the limit after 3 seconds.
            if (count > 200) {
                break
            }

            try {
                // The sleep blocks the calling thread. Any exception from it, such as an
                // interrupt, is swallowed and the loop keeps going.
                Thread.sleep(15)
            } catch (ignored: Exception) {
            }

            ++count
        } while (true)
    }

    /**
     * Starts an export unless one is already in progress. The outcome is never returned. It
     * arrives only as handler messages, sent from whichever thread reaches the end of a path.
     */
    fun export() {
        if (running) {
            // Already running
            return
        }
        // This is set before validation, so each early return below has to reset it, or no later
        // export could start.
        running = true

        // A null file name is rejected before any thread starts. The error string resource is sent
        // as the message's what, with ExportState.ERROR as obj.
        if (exportSettings.fileName == null) {
            handler.sendMessage(handler.obtainMessage(R.string.export_error_invalid_filename, ExportState.ERROR))
            running = false
            return
        }

        // Only ChartExportSettings carry params that need checking here. Any other settings type
        // skips this check, because the safe cast yields null.
        val chartExportSettings = exportSettings as? ChartExportSettings
        if (chartExportSettings != null) {
            if (chartExportSettings.params == null) {
                // This uses obtainMessage(what, arg1, arg2, obj): the error string as what, a
                // fixed numeric code in arg1, 0 in arg2 and the state as obj.
                handler.sendMessage(handler.obtainMessage(R.string.export_error_internal_error, 69, 0, ExportState.ERROR))
                running = false
                return
            }
        }

        // The worker thread does no drawing and no file work itself. Each branch hands off to a
        // DateActivity or to the UI thread and then returns, so the thread ends almost at once.
        Thread(object : Runnable {
            override fun run() {
                // exportSettings is a val, so the is-check smart-casts it. The local alias is
                // already typed as ChartExportSettings, which gives direct access to params.
                if (exportSettings is ChartExportSettings) {
                    val chartExportSettings = exportSettings
                    // The combined chart needs the activity to be a DateActivity. Its data comes
                    // back later through CombinedChartListener.onChartRequested, and the export
                    // continues from there.
                    if (chartExportSettings.params.chartType == ChartExportParams.ChartType.COMBINED) {
                        (activity as? DateActivity)?.generateCombinedChartFor(
                            chartExportSettings.params.start,
                            chartExportSettings.params.end,
                            CombinedChartListener())
                        return
                    } else if (chartExportSettings.params.chartType == ChartExportParams.ChartType.WEIGHT) {
                        // Fragment transactions and view access must happen on the main thread, so
                        // this branch switches to it at once.
                        activity.runOnUiThread(Runnable {
                            // isFinishing is checked again after each thread hop, because the
                            // activity can start finishing between the moment a step is posted and
                            // the moment it runs.
                            if (activity.isFinishing) {
                                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                                running = false
                            } else {
                                val fragment = LineChartDialogFragment()
                                // The listener is attached before the fragment is added, so it is
                                // already in place when the fragment reports that its chart is
                                // ready.
                                fragment.resumeListener = object : ChartReadyListener {
                                    override fun onChartReady() {
                                        if (activity.isFinishing) {
                                            handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                                            running = false
                                        } else {
                                            // chartView is read only inside onChartReady, when the
                                            // fragment has already created its view.
                                            val chart = fragment.chartView
                                            chart.setNoDataText(activity.getString(R.string.chart_no_data))
                                            // The chart is filled here, on the main thread. Saving
                                            // is delayed until after this callback returns,
                                            // through WeightChartRunnable.
                                            generateWeightChartFor(chart, chartExportSettings.params.start, chartExportSettings.params.end)
                                            // This helper thread only checks isFinishing and posts
                                            // the save step back to the main looper. The effect is
                                            // that the save runs in a later main-loop message.
                                            Thread(WeightChartRunnable(fragment, chart)).start()
                                        }
                                    }
                                }
                                // The fragment is added into the activity's root content container
                                // with a plain transaction, not with show(). dismissDialog later
                                // waits for this add to be carried out.
                                val manager = activity.supportFragmentManager
                                val trans = manager.beginTransaction()
                                try {
                                    trans.add(android.R.id.content, fragment)
                                    trans.commit()
                                } catch (e: IllegalStateException) {
                                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                                    running = false
                                }
                            }
                        })
                        return
                    }
                } else if (exportSettings is PieChartExportSettings) {
                    val pieChartExportSettings = exportSettings
                    // Each pie type calls its own DateActivity generator with the date and
                    // additionalFlags. All of them answer through a new PieChartListener.
                    if (pieChartExportSettings.params.pieChartType == PieChartExportParams.PieChartType.PER_CARBS) {
                        (activity as? DateActivity)?.generateCarbsPieChartFor(
                            pieChartExportSettings.params.date,
                            pieChartExportSettings.params.additionalFlags,
                            PieChartListener())
                        return
                    } else if (pieChartExportSettings.params.pieChartType == PieChartExportParams.PieChartType.PER_CALORIES) {
                        (activity as? DateActivity)?.generateCaloriesPieChartFor(
                            pieChartExportSettings.params.date,
                            pieChartExportSettings.params.additionalFlags,
                            PieChartListener())
                        return
                    } else if (pieChartExportSettings.params.pieChartType == PieChartExportParams.PieChartType.PER_WEIGHT) {
                        (activity as? DateActivity)?.generateWeightPieChartFor(
                            pieChartExportSettings.params.date,
                            pieChartExportSettings.params.additionalFlags,
                            PieChartListener())
                        return
                    }
                } else if (exportSettings is AnalysisExportSettings) {
                    val analysisExportSettings = exportSettings
                    // The analysis branch follows the same steps as the weight branch. The
                    // differences are setChartReadyCallback/onDialogReady in place of
                    // resumeListener, and the fact that the chart is built from the settings'
                    // details.
                    activity.runOnUiThread(Runnable {
                        if (activity.isFinishing) {
                            handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                            running = false
                        } else {
                            val fragment = AnalysisDialogFragment()
                            fragment.setChartReadyCallback(object : ChartReadyCallback {
                                override fun onDialogReady() {
                                    if (activity.isFinishing) {
                                        handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                                        running = false
                                    } else {
                                        // getChart() is called only inside onDialogReady, once the
                                        // fragment reports it is ready.
                                        val chart = fragment.getChart()
                                        chart.setNoDataText(activity.getString(R.string.chart_no_data))
                                        generateAnalysisChartFor(chart, analysisExportSettings.details)
                                        // On this path the save, dismiss and share steps are
                                        // posted to the main looper, so they run after this
                                        // callback has returned.
                                        Handler(Looper.getMainLooper()).post(object : Runnable {
                                            override fun run() {
                                                if (activity.isFinishing) {
                                                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                                                    running = false
                                                } else {
                                                    // The "Export" fallback is used only if fileName has
                                                    // become null after export() checked it.
                                                    val fileName = exportSettings.fileName ?: "Export"
                                                    // Spaces in the app name become underscores so the
                                                    // name can be used in the file name. For example,
                                                    // "My App" becomes "My_App", which is used as the
                                                    // file suffix and as the saveToGallery sub-path.
                                                    val appNamePath = activity.appContext.getAppName(activity, true).replace(' ', '_')
                                                    val imagePath = buildImagePath(fileName, appNamePath, Bitmap.CompressFormat.PNG)

                                                    // Add some meta-information...
                                                    var versionName: String? = ""
                                                    try {
                                                        // If looking up this app's own package fails,
                                                        // versionName stays "".
                                                        versionName = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
                                                    } catch (ignored: PackageManager.NameNotFoundException) {
                                                    }

                                                    // For example, with app name "My App" and version
                                                    // "1.2", the description is the prefix string + " My
                                                    // App 1.2". If the version lookup failed, it ends
                                                    // with a trailing space.
                                                    val description = activity.getString(R.string.export_description_prefix) +
                                                        " " + activity.appContext.getAppName(activity, false) + " " + versionName

                                                    // Any existing file at the computed path is removed
                                                    // before the new image is written.
                                                    deleteImage(imagePath)

                                                    // Save the image now
                                                    val success = chart.saveToGallery(fileName, appNamePath, description, Bitmap.CompressFormat.PNG,
                                                        CHART_EXPORT_PNG_QUALITY)
                                                    // On failure, the error is sent with its numeric
                                                    // code in arg1, the fragment is dismissed, and
                                                    // running is cleared. No share intent is started.
                                                    if (!success) {
                                                        Log.d(tag, "saveToGallery failed.")
                                                        handler.sendMessage(handler.obtainMessage(R.string.export_error_internal_error, 142, 0, ExportState.ERROR))
                                                        dismissDialog(fragment)
                                                        running = false
                                                        return
                                                    }

                                                    // The activity may have begun finishing during the
                                                    // save. In that case nothing is shared and ERROR is
                                                    // reported.
                                                    if (activity.isFinishing) {
                                                        handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                                                        running = false
                                                        return
                                                    }

                                                    // The overlay fragment is removed before the share
                                                    // chooser opens.
                                                    dismissDialog(fragment)

                                                    // Now create the Intent
                                                    val intent = Intent(Intent.ACTION_SEND)
                                                    // NEW_TASK lets the share target start in its own
                                                    // task.
                                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                                    intent.type = "image/png"
                                                    // FileProvider.getUriForFile throws
                                                    // IllegalArgumentException unless the authority's
                                                    // configured paths cover imagePath.
                                                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                                                        fileProviderAuthority, File(imagePath)))
                                                    activity.startActivity(intent)
                                                    // DONE is sent only after startActivity has returned
                                                    // without throwing.
                                                    handler.sendMessage(handler.obtainMessage(0, ExportState.DONE))
                                                    running = false
                                                }
                                            }
                                        })
                                    }
                                }
                            })
                            // This is the same add-to-content transaction as in the weight branch.
                            // If the activity state is already saved, the add fails and ERROR is
                            // reported.
                            val trans = activity.supportFragmentManager.beginTransaction()
                            try {
                                trans.add(android.R.id.content, fragment)
                                trans.commit()
                            } catch (e: IllegalStateException) {
                                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                                running = false
                            }
                        }
                    })
                    return
                }
            }
        }, "Export-Thread").start()
    }

    /**
     * Runs on a helper thread started from onChartReady. It posts the save-and-share step back to
     * the main looper, so that step runs after the ready callback has finished.
     */
    private inner class WeightChartRunnable(private val fragment: DialogFragment, private val chart: LineChart) : Runnable {
        override fun run() {
            // This check on the helper thread catches an activity that is finishing before
            // anything is posted.
            if (activity.isFinishing) {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                running = false
                return
            }

            // Saving the chart view, dismissing the fragment and starting the share activity all
            // happen on the main thread.
            Handler(Looper.getMainLooper()).post(Runnable {
                if (activity.isFinishing) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    running = false
                    return@Runnable
                }

                val fileName = exportSettings.fileName ?: "Export"
                val appNamePath = activity.appContext.getAppName(activity, true).replace(' ', '_')
                val imagePath = buildImagePath(fileName, appNamePath, Bitmap.CompressFormat.PNG)

                // Add some meta-information...
                var versionName: String? = ""
                try {
                    versionName = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
                } catch (ignored: PackageManager.NameNotFoundException) {
                }

                val description = activity.getString(R.string.export_description_prefix) +
                    " " + activity.appContext.getAppName(activity, false) + " " + versionName

                // Any existing file at the computed path is removed before the new image is
                // written.
                deleteImage(imagePath)

                // Save the image now
                val success = chart.saveToGallery(fileName, appNamePath, description, Bitmap.CompressFormat.PNG,
                    CHART_EXPORT_PNG_QUALITY)
                if (!success) {
                    Log.d(tag, "saveToGallery failed.")
                    // This is the same failure report as in the analysis path, with this path's
                    // own numeric code in arg1.
                    handler.sendMessage(handler.obtainMessage(R.string.export_error_internal_error, 162, 0, ExportState.ERROR))
                    dismissDialog(fragment)
                    running = false
                    return@Runnable
                }

                if (activity.isFinishing) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    running = false
                    return@Runnable
                }

                // The fragment is dismissed only after a successful save, while the activity is
                // still running.
                dismissDialog(fragment)

                // Now create the Intent
                val intent = Intent(Intent.ACTION_SEND)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.type = "image/png"
                // The shared URI points to the path from buildImagePath. The FileProvider
                // authority must cover that location.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, fileProviderAuthority, File(imagePath)))
                activity.startActivity(intent)
                handler.sendMessage(handler.obtainMessage(0, ExportState.DONE))
                running = false
            })
        }
    }

    /**
     * Receives the combined chart data requested in export(). It ignores details, and from there
     * repeats the fragment, fill, save and share sequence using a CombinedChartDialogFragment.
     */
    private inner class CombinedChartListener : AnalysisChartListener {
        override fun onChartRequested(details: AnalysisDetails, combinedData: CombinedData, withValues: Boolean) {
            if (activity.isFinishing) {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                running = false
            } else {
                // Posting here means the fragment is created and added on the main thread,
                // whichever thread called the listener.
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        if (activity.isFinishing) {
                            handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                            running = false
                        } else {
                            val fragment = CombinedChartDialogFragment()
                            fragment.resumeListener = object : ChartReadyListener {
                                override fun onChartReady() {
                                    if (activity.isFinishing) {
                                        handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                                        running = false
                                    } else {
                                        val chart = fragment.chartView
                                        chart.setNoDataText(activity.getString(R.string.chart_no_data))
                                        // The chart is filled from the combinedData and withValues
                                        // passed to this listener.
                                        generateCombinedChartFor(chart, combinedData, null, withValues, true)
                                        // This hop makes the save run in a later main-loop
                                        // message, after onChartReady has returned.
                                        Thread(object : Runnable {
                                            override fun run() {
                                                if (activity.isFinishing) {
                                                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                                                    running = false
                                                } else {
                                                    Handler(Looper.getMainLooper()).post(object : Runnable {
                                                        override fun run() {
                                                            if (activity.isFinishing) {
                                                                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                                                                running = false
                                                                return
                                                            }

                                                            val fileName = exportSettings.fileName ?: "Export"
                                                            val appNamePath = activity.appContext.getAppName(activity, true).replace(' ', '_')
                                                            val imagePath = buildImagePath(fileName, appNamePath, Bitmap.CompressFormat.PNG)

                                                            // Add some meta-information...
                                                            var versionName: String? = ""
                                                            try {
                                                                versionName = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
                                                            } catch (ignored: PackageManager.NameNotFoundException) {
                                                            }

                                                            val description = activity.getString(R.string.export_description_prefix) +
                                                                " " + activity.appContext.getAppName(activity, false) + " " + versionName

                                                            // Any existing file at the computed path is removed
                                                            // before the new image is written.
                                                            deleteImage(imagePath)

                                                            // Save the image now
                                                            val success = chart.saveToGallery(fileName, appNamePath, description, Bitmap.CompressFormat.PNG,
                                                                CHART_EXPORT_PNG_QUALITY)
                                                            if (!success) {
                                                                Log.d(tag, "saveToGallery failed.")
                                                                // On failure, the error is sent with a fixed numeric
                                                                // code in arg1, the dialog is dismissed, and running
                                                                // is cleared.
                                                                handler.sendMessage(handler.obtainMessage(R.string.export_error_internal_error, 142, 0, ExportState.ERROR))
                                                                dismissDialog(fragment)
                                                                running = false
                                                                return
                                                            }

                                                            if (activity.isFinishing) {
                                                                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                                                                running = false
                                                                return
                                                            }

                                                            // The fragment is dismissed only after a successful
                                                            // save, while the activity is still running.
                                                            dismissDialog(fragment)

                                                            // Now create the Intent
                                                            val intent = Intent(Intent.ACTION_SEND)
                                                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                                            intent.type = "image/png"
                                                            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                                                                fileProviderAuthority, File(imagePath)))
                                                            activity.startActivity(intent)
                                                            handler.sendMessage(handler.obtainMessage(0, ExportState.DONE))
                                                            running = false
                                                        }
                                                    })
                                                }
                                            }
                                        }).start()
                                    }
                                }
                            }
                            // If commit() throws because the activity state is saved, the export
                            // ends with ERROR and the listener is never called.
                            val trans = activity.supportFragmentManager.beginTransaction()
                            try {
                                trans.add(android.R.id.content, fragment)
                                trans.commit()
                            } catch (e: IllegalStateException) {
                                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                                running = false
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Serves all three pie types requested in export(). It ignores combinedData and withValues,
     * fills the pie chart from details, then runs the same save and share sequence.
     */
    private inner class PieChartListener : AnalysisChartListener {
        override fun onChartRequested(details: AnalysisDetails, combinedData: CombinedData, withValues: Boolean) {
            if (activity.isFinishing) {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                running = false
            } else {
                // As in CombinedChartListener, this post moves the fragment work onto the main
                // thread.
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        if (activity.isFinishing) {
                            handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                            running = false
                        } else {
                            val fragment = PieChartDialogFragment()
                            fragment.resumeListener = object : ChartReadyListener {
                                override fun onChartReady() {
                                    if (activity.isFinishing) {
                                        handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                                        running = false
                                    } else {
                                        val chart = fragment.chartView
                                        chart.setNoDataText(activity.getString(R.string.chart_no_data))
                                        // The chart is filled inside onChartReady, after the
                                        // fragment's view exists.
                                        generateCarbsPieChartFor(chart, details, true)
                                        // This helper thread only checks isFinishing and posts
                                        // back to the main looper. The save therefore runs after
                                        // onChartReady has returned.
                                        Thread(object : Runnable {
                                            override fun run() {
                                                if (activity.isFinishing) {
                                                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                                                    running = false
                                                } else {
                                                    Handler(Looper.getMainLooper()).post(object : Runnable {
                                                        override fun run() {
                                                            if (activity.isFinishing) {
                                                                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                                                                running = false
                                                                return
                                                            }

                                                            val fileName = exportSettings.fileName ?: "Export"
                                                            val appNamePath = activity.appContext.getAppName(activity, true).replace(' ', '_')
                                                            val imagePath = buildImagePath(fileName, appNamePath, Bitmap.CompressFormat.PNG)

                                                            // Add some meta-information...
                                                            var versionName: String? = ""
                                                            try {
                                                                versionName = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
                                                            } catch (ignored: PackageManager.NameNotFoundException) {
                                                            }

                                                            val description = activity.getString(R.string.export_description_prefix) +
                                                                " " + activity.appContext.getAppName(activity, false) + " " + versionName

                                                            // Any existing file at the computed path is removed
                                                            // before the new image is written.
                                                            deleteImage(imagePath)

                                                            // Save the image now
                                                            val success = chart.saveToGallery(fileName, appNamePath, description, Bitmap.CompressFormat.PNG,
                                                                CHART_EXPORT_PNG_QUALITY)
                                                            if (!success) {
                                                                Log.d(tag, "saveToGallery failed.")
                                                                // On failure, the error is sent with this path's
                                                                // numeric code in arg1, the dialog is dismissed, and
                                                                // running is cleared.
                                                                handler.sendMessage(handler.obtainMessage(R.string.export_error_internal_error, 152, 0, ExportState.ERROR))
                                                                dismissDialog(fragment)
                                                                running = false
                                                                return
                                                            }

                                                            if (activity.isFinishing) {
                                                                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                                                                running = false
                                                                return
                                                            }

                                                            // The fragment is dismissed only after a successful
                                                            // save, while the activity is still running.
                                                            dismissDialog(fragment)

                                                            // Now create the Intent
                                                            val intent = Intent(Intent.ACTION_SEND)
                                                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                                            intent.type = "image/png"
                                                            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                                                                fileProviderAuthority, File(imagePath)))
                                                            activity.startActivity(intent)
                                                            handler.sendMessage(handler.obtainMessage(0, ExportState.DONE))
                                                            running = false
                                                        }
                                                    })
                                                }
                                            }
                                        }).start()
                                    }
                                }
                            }
                            // If commit() throws because the activity state is saved, the export
                            // ends with ERROR.
                            val trans = activity.supportFragmentManager.beginTransaction()
                            try {
                                trans.add(android.R.id.content, fragment)
                                trans.commit()
                            } catch (e: IllegalStateException) {
                                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                                running = false
                            }
                        }
                    }
                })
            }
        }
    }

    companion object {
        /**
         * The class's simple name, used as the log tag for save failures.
         */
        private val tag = ExportThread::class.java.simpleName

        /**
         * This value is passed to every saveToGallery call. With PNG output the compressor ignores
         * it.
         */
        private const val CHART_EXPORT_PNG_QUALITY = 90
    }
}
