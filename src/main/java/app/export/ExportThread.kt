/*
 * Runs one export job on a background thread: run picks the route from the destination in
 * ExportSettings (PDF or print, shared PNG chart, or CSV file) and then from the source in
 * ExportData. Data arrives through asynchronous callbacks. Multi-day exports load one day, append
 * it to one shared list and recurse with the next date until that date passes the end, then write
 * the CSV through an exporter or hand a PrintDocumentAdapter to the system print service. Chart
 * exports post to the main looper and add a chart DialogFragment to the activity's content view;
 * the rest is left to the listener stored in its resumeListener, which is built with this thread.
 * Finished and failed paths send an ExportState through the handler and clear running.
 * buildDateDescription reads dateFormat, which run creates before anything else.
 */
package app.export

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Log

import androidx.fragment.app.DialogFragment

import app.analysis.AnalysisCalculator
import app.analysis.AnalysisDetails
import app.analysis.ChartLoadCallback

import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet

import energy2.JobActivityEnergy
import energy2.NutritionSummarizer
import energy2.TrainingStatistics

import export.AnalysisCsvExporter
import export.DaySummaryEntry
import export.EnergyDistributionCsvExporter
import export.ExportConsumption
import export.ExportEnergyDistribution
import export.ExportSummary
import export.DatedEntry
import export.ExportTraining
import export.MyDayCsvExporter
import export.WeightDiaryExporter

import app.criteria.print.DiaryPrintAdapter
import app.criteria.print.ReferenceCriteriaPrinter
import app.criteria.print.WeightPrintAdapter
import app.myday.JobActivityLoader
import app.nutrition.MacroSplit
import app.weightchart.LineChartCallback
import app.weightchart.WeightChartCalculator
import app.dataload.BodyWeightLoader
import app.dataload.DecimalUtils
import app.dataload.DietAssistantEvents

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap

import kotlin.jvm.internal.Ref

import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError
import org.calnenia.android.common.dataexport.DataExportResult
import org.calnenia.android.common.util.DateFormatUtil
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.DateUtil
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.gui.export.CombinedChartDialogFragment
import org.calnenia.ccnf.common.gui.export.LineChartDialogFragment
import org.calnenia.ccnf.common.gui.export.PieChartDialogFragment
import org.calnenia.ccnf.common.gui.export.data.ExportData
import org.calnenia.ccnf.common.gui.export.data.ExportDataSource
import org.calnenia.ccnf.common.gui.export.data.ExportDestination
import org.calnenia.ccnf.common.gui.export.data.ExportSettings
import org.calnenia.ccnf.common.gui.export.data.ExportState
import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity
import org.calnenia.ccnf.common.gui.util.NoDecimalPlaceValueFormatter
import org.calnenia.ccnf.common.gui.util.SingleDecimalPlaceValueFormatter
import org.calnenia.ccnf.common.gui.util.ThreeDecimalPlacesValueFormatter
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.data.Consumption
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices
import org.calnenia.ccnf.common.io.data.EventDietAssistant
import org.calnenia.ccnf.common.io.data.JobActivity
import org.calnenia.ccnf.common.io.data.JobActivityStatisticsSummary
import org.calnenia.ccnf.common.io.data.StatisticsSummary
import org.calnenia.ccnf.common.io.data.Training
import org.calnenia.ccnf.common.io.data.TrainingStatisticsSummary
import org.calnenia.ccnf.common.io.data.WeightUnit
import org.calnenia.ccnf.common.io.database.converter.BodyWeightConverter
import org.calnenia.ccnf.common.io.prefs.AppLocale
import org.calnenia.ccnf.common.io.prefs.UnitSystem
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem
import org.calnenia.ccnf.common.logic.myday.DisplayProperty
import org.calnenia.ccnf.common.logic.weight.WeightDisplayProperty

/**
 * Carries the requesting activity, the handler that receives ExportState messages, the data
 * selection and the destination settings. The callbacks keep reading all four long after the
 * constructor and run have returned, because most work continues in asynchronous data-access
 * callbacks.
 */
class ExportThread(
    val activity: AbstractDbAccessingActivity,
    val handler: Handler,
    val exportData: ExportData,
    val exportSettings: ExportSettings
) : Thread("Calories Export Thread") {
    /**
     * Created from the activity as the first step of run. buildDateDescription and the companion
     * getDateFormat read it, so using either before the thread has started throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dateFormat: ShortDateWithDayOfWeekFormat
    /**
     * Starts true and is set to false on the completion, error and cancellation paths below that
     * end the job. isRunning reports it, and setRunning lets any holder of the thread change it.
     */
    var running = true

    /**
     * Removes the dialog through a fresh fragment transaction and then also calls dismiss. The two
     * steps sit in separate try blocks, so if the first fails, for example with an
     * IllegalStateException after the activity saved its state, the failure is logged and the
     * second step still runs.
     */
    fun dismissDialog(dialog: DialogFragment) {
        try {
            activity.supportFragmentManager.beginTransaction().remove(dialog).commit()
        } catch (e: IllegalStateException) {
            Log.e("ExportThread", "Exception while dismissing a dialog (1).", e)
        }
        try {
            dialog.dismiss()
        } catch (e: Exception) {
            Log.e("ExportThread", "Exception while dismissing a dialog (2).", e)
        }
    }

    /**
     * Deletes MediaStore image rows whose _data column equals the given path and returns true when
     * at least one row was removed. Zero rows, a SecurityException or an
     * UnsupportedOperationException give false with a log entry; any other exception reaches the
     * caller.
     */
    private fun deleteImage(scopedPathToImg: String): Boolean {
        return try {
            if (activity.contentResolver.delete(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "_data=?",
                    arrayOf(scopedPathToImg)
                ) > 0
            ) {
                true
            } else {
                false
            }
        } catch (e: SecurityException) {
            Log.e(
                "ExportThread",
                "Security exception, unable to delete image \"" + scopedPathToImg + "\", " + e.message
            )
            false
        } catch (e: UnsupportedOperationException) {
            Log.e(
                "ExportThread",
                "Unsupported operation, unable to delete image \"" + scopedPathToImg + "\", " + e.message
            )
            false
        }
    }

    /**
     * The other messages in this class use 0 for what. This one puts the string resource id into
     * what, so the receiving handler can show the specific not-supported text along with
     * ExportState.ERROR.
     */
    private fun reportNotSupported() {
        handler.sendMessage(
            handler.obtainMessage(
                R.string.export_message_not_supported,
                ExportState.ERROR
            )
        )
        this.running = false
    }

    /**
     * Builds the path external storage/DCIM/subDirectory/baseName plus extension, as a string
     * only, without creating anything. For example, baseName chart with PNG and subDirectory
     * Export gives .../DCIM/Export/chart.png. The name chart.png keeps its name unchanged, because
     * the extension is only appended when the name does not already end with it.
     */
    private fun buildImagePath(
        baseName: String,
        subDirectory: String,
        format: CompressFormat
    ): String {
        val fileExtension: String
        val path: String
        val suffix: String
        if (format === CompressFormat.PNG) {
            fileExtension = ".png"
        } else if (format === CompressFormat.WEBP) {
            fileExtension = ".webp"
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && (format === CompressFormat.WEBP_LOSSY || format === CompressFormat.WEBP_LOSSLESS)) {
            fileExtension = ".webp"
        } else {
            fileExtension = ".jpg"
        }
        if (baseName.endsWith(fileExtension)) {
            suffix = ""
        } else {
            suffix = fileExtension
        }
        // When no external storage directory is returned, the path falls back to the absolute form
        // of an empty relative path, which is the process working directory.
        val storage: File? = Environment.getExternalStorageDirectory()
        if (storage == null) {
            path = File("").absolutePath
        } else {
            path = storage.absolutePath
        }
        return File(
            path + "/" + Environment.DIRECTORY_DCIM + "/" + subDirectory
        ).absolutePath + "/" + baseName + suffix
    }

    /**
     * Prepares a combined chart to be drawn as a static image. All touch, drag, zoom and highlight
     * input is switched off. Both axes use one decimal when numberChart is set and none otherwise.
     * Earlier limit lines and axis bounds are cleared, so a reused chart does not keep old
     * settings.
     */
    private fun configureCombinedChart(
        chart: CombinedChart,
        data: CombinedData,
        limitLines: List<LimitLine>?,
        numberChart: Boolean,
        drawChartLabels: Boolean
    ) {
        chart.setLogEnabled(false)
        chart.setDrawGridBackground(true)
        chart.setDrawBorders(true)
        chart.setBorderColor(Color.BLACK)
        chart.setBorderWidth(0.5f)
        chart.setTouchEnabled(false)
        chart.setDragEnabled(false)
        chart.setScaleEnabled(false)
        chart.setHighlightPerDragEnabled(false)
        // tapping marks chart elements for highlighting
        chart.setHighlightPerTapEnabled(false)
        chart.setPinchZoom(false)
        chart.setDoubleTapToZoomEnabled(false)
        chart.setHighlightPerDragEnabled(false)
        val xAxis = chart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawAxisLine(true)
        xAxis.setDrawGridLines(true)
        val leftAxis = chart.axisLeft
        if (numberChart) {
            leftAxis.valueFormatter = SingleDecimalPlaceValueFormatter()
        } else {
            leftAxis.valueFormatter = NoDecimalPlaceValueFormatter()
        }
        // Resetting before new bounds are applied lets the axis scale automatically, unless a
        // limit line further down raises the maximum.
        leftAxis.resetAxisMinValue()
        leftAxis.resetAxisMaxValue()
        leftAxis.removeAllLimitLines()
        val rightAxis = chart.axisRight
        if (numberChart) {
            rightAxis.valueFormatter = SingleDecimalPlaceValueFormatter()
        } else {
            rightAxis.valueFormatter = NoDecimalPlaceValueFormatter()
        }
        rightAxis.resetAxisMinValue()
        rightAxis.resetAxisMaxValue()
        rightAxis.removeAllLimitLines()
        chart.legend.textColor = Color.BLACK
        chart.legend.setWordWrapEnabled(false)
        // place legend below chart in the center
        chart.legend.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER)
        // Limit lines are only added when there is data. When a line lies above the highest value
        // so far, both axes are stretched to 1 percent above that line. For example, with yMax
        // 1800 and limits 2000 and 2200, the maximum is 2020 after the first line and 2222 after
        // the second, so the highest line decides.
        if (data.yValCount > 0 && limitLines != null) {
            leftAxis.setDrawLimitLinesBehindData(true)
            var highestLimit = data.yMax
            for (limitLine in limitLines) {
                leftAxis.addLimitLine(limitLine)
                val limit = limitLine.limit
                if (limit > highestLimit) {
                    highestLimit = limit
                    leftAxis.setAxisMaxValue(1.01f * limit)
                    rightAxis.setAxisMaxValue(1.01f * limit)
                }
            }
        }
        // Both axes start at zero in every case, whatever the data or the limit lines contain.
        leftAxis.setAxisMinValue(0.0f)
        rightAxis.setAxisMinValue(0.0f)
        // With labels, the description reads display property, comma, date range when a nutrition
        // display property is set, and only the date range otherwise. The date range comes from
        // buildDateDescription, so this branch depends on run having initialized dateFormat.
        if (drawChartLabels) {
            val builder = StringBuilder()
            if (exportData.nutritionDisplayProperty != null) {
                builder.append(exportData.nutritionDisplayProperty.toString())
                builder.append(", ")
            }
            chart.setDescription(builder.append(this.buildDateDescription()).toString())
        } else {
            chart.setDescription("")
        }
        // An empty data set clears the chart instead of being assigned, so the chart shows its
        // no-data state rather than empty axes.
        if (data.yValCount == 0) {
            chart.clear()
        } else {
            chart.data = data
            chart.invalidate()
        }
    }

    /**
     * Builds a four-slice pie from the fat, carb, protein and alcohol values of the analysis day
     * summary, using the percentages that MacroSplit calculates from those four values.
     */
    private fun configurePieChart(
        chart: PieChart,
        analysis: AnalysisDetails,
        drawChartLabels: Boolean
    ) {
        chart.setUsePercentValues(false)
        chart.isDrawHoleEnabled = false
        chart.setDrawCenterText(false)
        chart.rotationAngle = 0f
        chart.isRotationEnabled = true
        // reset highlighted slice
        chart.highlightValues(null)
        val macroSplit = MacroSplit.calculateSplit(
            analysis.daySummary.getValue(DaySummaryValueIndices.INDEX_FAT),
            analysis.daySummary.getValue(DaySummaryValueIndices.INDEX_CARB),
            analysis.daySummary.getValue(DaySummaryValueIndices.INDEX_PROTEIN),
            analysis.daySummary.getValue(DaySummaryValueIndices.INDEX_ALCOHOL)
        )
        // The label order, the entry indices 0 to 3 and the colors array below all follow fat,
        // carbs, protein, alcohol. Changing one list without the others puts the wrong label or
        // color on a slice. Each label is the localized nutrient name followed by its percentage
        // from DecimalUtils.formatClamped with one decimal place and a percent sign.
        val labels = ArrayList<String>()
        labels.add(
            this.activity.getString(R.string.widget_text_fat) + " " + DecimalUtils.formatClamped(
                macroSplit.fatPercent,
                1,
                false
            ) + "%"
        )
        labels.add(
            this.activity.getString(R.string.widget_text_carbs) + " " + DecimalUtils.formatClamped(
                macroSplit.carbPercent,
                1,
                false
            ) + "%"
        )
        labels.add(
            this.activity.getString(R.string.widget_text_protein) + " " + DecimalUtils.formatClamped(
                macroSplit.proteinPercent,
                1,
                false
            ) + "%"
        )
        labels.add(
            this.activity.getString(R.string.widget_text_alcohol) + " " + DecimalUtils.formatClamped(
                macroSplit.alcoholPercent,
                1,
                false
            ) + "%"
        )
        // Each Entry gets the percentage as its value and the slice position as its index. The
        // index links the slice to the label at the same position in labels.
        val values = ArrayList<Entry>()
        values.add(Entry(macroSplit.fatPercent.toFloat(), 0))
        values.add(Entry(macroSplit.carbPercent.toFloat(), 1))
        values.add(Entry(macroSplit.proteinPercent.toFloat(), 2))
        values.add(Entry(macroSplit.alcoholPercent.toFloat(), 3))
        // With labels, the legend is shown below the chart and the description is the date range,
        // followed by the meal name when a meal is selected. Without labels, the legend is
        // disabled and made transparent, and the description is empty.
        if (drawChartLabels) {
            chart.legend.textColor = Color.BLACK
            chart.legend.setWordWrapEnabled(false)
            // place legend below chart in the center
            chart.legend.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER)
            val builder = StringBuilder(this.buildDateDescription())
            if (exportData.meal != null) {
                builder.append(", ")
                builder.append(exportData.meal.name)
            }
            chart.setDescription(builder.toString())
        } else {
            chart.legend.textColor = Color.TRANSPARENT
            chart.legend.isEnabled = false
            chart.setDescription("")
        }
        // These are color resource ids, not ARGB values. The setColors overload that takes a
        // context resolves them.
        val colors = intArrayOf(
            R.color.energy_distribution_fat,
            R.color.energy_distribution_carbs,
            R.color.energy_distribution_protein,
            R.color.energy_distribution_alcohol
        )
        // Zero slice space and zero selection shift make the slices touch and keep any slice from
        // being pulled out of the circle.
        val dataSet = PieDataSet(values, "")
        dataSet.setSliceSpace(0f)
        dataSet.setSelectionShift(0f)
        dataSet.setColors(colors, this.activity)
        val data = PieData(labels, dataSet)
        // Slice values are drawn in transparent text, so the percentages appear only through the
        // labels and the legend.
        data.setValueTextColor(Color.TRANSPARENT)
        chart.data = data
        chart.invalidate()
    }

    /**
     * Works like configureCombinedChart, but for weight data. Axis labels follow drawChartLabels,
     * the legend is hidden in every case, and limit lines can stretch the axes in both directions.
     */
    private fun configureLineChart(
        chart: LineChart,
        data: LineData,
        limitLines: List<LimitLine>?,
        selectedProperty: WeightDisplayProperty,
        drawDescription: Boolean,
        drawChartLabels: Boolean
    ) {
        chart.setLogEnabled(false)
        chart.setDrawGridBackground(true)
        chart.setDrawBorders(true)
        chart.setBorderColor(Color.BLACK)
        chart.setBorderWidth(0.5f)
        chart.setTouchEnabled(false)
        chart.setDragEnabled(false)
        chart.setScaleEnabled(false)
        chart.setHighlightPerDragEnabled(false)
        // tapping marks chart elements for highlighting
        chart.setHighlightPerTapEnabled(false)
        chart.setPinchZoom(false)
        chart.setDoubleTapToZoomEnabled(false)
        chart.setHighlightPerDragEnabled(false)
        val xAxis = chart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawAxisLine(true)
        xAxis.setDrawGridLines(true)
        xAxis.setDrawLabels(drawChartLabels)
        val leftAxis = chart.axisLeft
        // WHR and WHTR get three decimals on both axes; every other weight property gets one
        // decimal.
        if (selectedProperty === WeightDisplayProperty.WHR || selectedProperty === WeightDisplayProperty.WHTR) {
            leftAxis.valueFormatter = ThreeDecimalPlacesValueFormatter()
        } else {
            leftAxis.valueFormatter = SingleDecimalPlaceValueFormatter()
        }
        leftAxis.resetAxisMinValue()
        leftAxis.resetAxisMaxValue()
        leftAxis.removeAllLimitLines()
        leftAxis.setDrawLabels(drawChartLabels)
        val rightAxis = chart.axisRight
        if (selectedProperty === WeightDisplayProperty.WHR || selectedProperty === WeightDisplayProperty.WHTR) {
            rightAxis.valueFormatter = ThreeDecimalPlacesValueFormatter()
        } else {
            rightAxis.valueFormatter = SingleDecimalPlaceValueFormatter()
        }
        rightAxis.resetAxisMinValue()
        rightAxis.resetAxisMaxValue()
        rightAxis.removeAllLimitLines()
        rightAxis.setDrawLabels(drawChartLabels)
        chart.legend.textColor = Color.TRANSPARENT
        chart.legend.isEnabled = false
        // Unlike in the combined chart, limit lines are added even when there is no data. A line
        // below the lowest value lowers both axes to 99 percent of it, and a line above the
        // highest value raises them to 101 percent. For example, values from 70 to 80 with limits
        // 65 and 85 give an axis from 64.35 to 85.85.
        if (limitLines != null) {
            leftAxis.setDrawLimitLinesBehindData(true)
            var lowestLimit = data.yMin
            var highestLimit = data.yMax
            for (limitLine in limitLines) {
                leftAxis.addLimitLine(limitLine)
                val limit = limitLine.limit
                if (limit < lowestLimit) {
                    lowestLimit = limit
                    leftAxis.setAxisMinValue(0.99f * limit)
                    rightAxis.setAxisMinValue(0.99f * limit)
                }
                if (limit > highestLimit) {
                    highestLimit = limit
                    leftAxis.setAxisMaxValue(1.01f * limit)
                    rightAxis.setAxisMaxValue(1.01f * limit)
                }
            }
        }
        // drawDescription works independently of drawChartLabels, so a chart can have axis labels
        // without a description, or the other way round. The text is the weight display property,
        // when set, followed by the date range.
        if (drawDescription) {
            val builder = StringBuilder()
            if (exportData.weightDisplayProperty != null) {
                builder.append(exportData.weightDisplayProperty.toString())
                builder.append(", ")
            }
            chart.setDescription(builder.append(buildDateDescription()).toString())
        } else {
            chart.setDescription("")
        }
        if (data.yValCount == 0) {
            chart.clear()
        } else {
            chart.data = data
            chart.invalidate()
        }
    }

    /**
     * CSV dispatch. ANALYSIS_CHART, WEIGHT_CHART, MAIN and any other source not listed here end
     * with the not-supported message.
     */
    private fun exportNumbers() {
        if (exportData.source === ExportDataSource.MY_DAY) {
            this.exportMyDayCsv()
        } else if (exportData.source === ExportDataSource.ANALYSIS_NUMBERS) {
            this.exportAnalysisNumbersCsv()
        } else if (exportData.source === ExportDataSource.ANALYSIS_ENERGY_DISTRIBUTION) {
            this.exportEnergyDistributionCsv()
        } else if (exportData.source === ExportDataSource.WEIGHT_NUMBERS) {
            this.exportWeightNumbersCsv()
        } else {
            this.reportNotSupported()
        }
    }

    /**
     * A missing start date means today and a missing end date means the start day, so a selection
     * without dates exports exactly one day. The same defaults are used by every range export
     * below.
     */
    private fun exportEnergyDistributionCsv() {
        val start = DateNoTime(exportData.startDate ?: Date())
        val end = DateNoTime(exportData.endDate ?: start.toDate())
        _collectEnergyDistributionCsv(start, end, ArrayList())
    }

    /**
     * Loads one day at a time. The analysis is requested for start to start, and the callback
     * appends that day's entry and then calls this method again with the following day, so N days
     * mean N loads in sequence and the list grows in date order. For example, Monday to Wednesday
     * collects three entries before the file is written. If start already lies after end, the
     * start day is still loaded once.
     */
    private fun _collectEnergyDistributionCsv(
        start: DateNoTime,
        end: DateNoTime,
        weekEntries: MutableList<Any>
    ) {
        val callback = object : ChartLoadCallback {
            public override fun onSuccess(
                analysis: AnalysisDetails,
                data: CombinedData,
                animate: Boolean
            ) {
                // This check runs on every day step, so an activity that is closing stops the
                // chain at the next loaded day with ERROR, and no partial file is written.
                if (activity.isFinishing) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                val macroSplit = MacroSplit.calculateSplit(
                    analysis.daySummary.getValue(DaySummaryValueIndices.INDEX_FAT),
                    analysis.daySummary.getValue(DaySummaryValueIndices.INDEX_CARB),
                    analysis.daySummary.getValue(DaySummaryValueIndices.INDEX_PROTEIN),
                    analysis.daySummary.getValue(DaySummaryValueIndices.INDEX_ALCOHOL)
                )
                // Without a selected meal, the entry gets a single space as its meal name instead
                // of null.
                val mealName: String = exportData.meal?.name ?: " "
                val item: Any = ExportEnergyDistribution.FACTORY.create(
                    macroSplit!!,
                    start.toDate(),
                    mealName
                )
                weekEntries.add(item)
                // The next date is found by adding one calendar day with Calendar.add, not 24
                // hours, so the step stays on whole days across daylight-saving changes.
                val calendar = Calendar.getInstance()
                calendar.setTime(start.toDate())
                calendar.add(Calendar.DATE, 1)
                val next = DateNoTime(calendar.getTime())
                // Once the following day lies after end, the collected list goes to the exporter.
                // A missing target Uri ends the job with ERROR before anything is written;
                // otherwise the exporter result decides between DONE and ERROR.
                if (next.after(end)) {
                    val fileUri = exportSettings.csvFileUri
                    if (fileUri == null) {
                        handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                        this@ExportThread.running = false
                        return
                    }
                    val result = EnergyDistributionCsvExporter(
                        this@ExportThread.activity,
                        Uri.parse(fileUri)
                    ).exportCollection(weekEntries as List<IIdProvider>)
                    if (result === DataExportResult.SUCCESS) {
                        handler.sendMessage(handler.obtainMessage(0, ExportState.DONE))
                    } else {
                        handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    }
                    this@ExportThread.running = false
                } else {
                    _collectEnergyDistributionCsv(next, end, weekEntries)
                }
            }
        }
        // A new calculator is created for each day and asked for the ENERGY analysis of the
        // current day only, with the selected meal passed along. It answers through the callback
        // above.
        val calculator = AnalysisCalculator()
        calculator.showAnalysis(
            callback,
            this.activity,
            null,
            exportData.meal,
            DisplayProperty.ENERGY,
            start,
            start
        )
    }

    private fun exportAnalysisNumbersCsv() {
        val start = DateNoTime(exportData.startDate ?: Date())
        val end = DateNoTime(exportData.endDate ?: start.toDate())
        _collectAnalysisCsv(start, end, ArrayList())
    }

    /**
     * Same day-by-day recursion as _collectEnergyDistributionCsv, but each day becomes a
     * DaySummaryEntry built from the analysis, the activity and the preferences. The next step
     * goes through the companion forwarder collectAnalysisCsvItems instead of a direct call.
     */
    private fun _collectAnalysisCsv(
        start: DateNoTime,
        end: DateNoTime,
        weekEntries: MutableList<Any>
    ) {
        val callback = object : ChartLoadCallback {
            public override fun onSuccess(
                analysis: AnalysisDetails,
                data: CombinedData,
                animate: Boolean
            ) {
                if (activity.isFinishing) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                val entry = DaySummaryEntry.FACTORY.create(
                    analysis,
                    this@ExportThread.activity,
                    this@ExportThread.activity.appContext.preferences
                )
                weekEntries.add(entry)
                val calendar = Calendar.getInstance()
                calendar.setTime(start.toDate())
                calendar.add(Calendar.DATE, 1)
                val next = DateNoTime(calendar.getTime())
                if (next.after(end)) {
                    val prefs = this@ExportThread.activity.appContext.preferences
                    val fileUri = exportSettings.csvFileUri
                    if (fileUri == null) {
                        handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                        this@ExportThread.running = false
                        return
                    }
                    // Besides the target Uri, this exporter also receives the preferences and the
                    // app edition.
                    val exporter = AnalysisCsvExporter(
                        this@ExportThread.activity,
                        prefs,
                        this@ExportThread.activity.appContext.edition,
                        Uri.parse(fileUri)
                    )
                    val result = exporter.exportCollection(weekEntries as List<IIdProvider>)
                    if (result === DataExportResult.SUCCESS) {
                        handler.sendMessage(handler.obtainMessage(0, ExportState.DONE))
                    } else {
                        handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    }
                    this@ExportThread.running = false
                    return
                }
                collectAnalysisCsvItems(this@ExportThread, next, end, weekEntries)
            }
        }
        val calculator = AnalysisCalculator()
        calculator.showAnalysis(
            callback,
            this.activity,
            null,
            exportData.meal,
            DisplayProperty.ENERGY,
            start,
            start
        )
    }

    /**
     * Diary CSV for the selected range. All diary rows of all days end up in one file, written
     * after the last day has been loaded.
     */
    private fun exportMyDayCsv() {
        val start = DateNoTime(exportData.startDate ?: Date())
        val end = DateNoTime(exportData.endDate ?: start.toDate())
        _collectMyDayItems(start, end, ArrayList())
    }

    /**
     * Day-by-day recursion for the diary. loadDayEntries delivers every entry of one day, and
     * these are appended in load order before the next day is requested. Unlike the chart-based
     * loaders, this callback also handles failure and cancellation, and an activity that is
     * finishing is routed to onCancelled.
     */
    private fun _collectMyDayItems(
        start: DateNoTime,
        end: DateNoTime,
        weekEntries: MutableList<Any>
    ) {
        val callback = object : IDataAccessCallback<List<Any>> {
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            override fun onSuccess(result: List<Any>) {
                if (activity.isFinishing) {
                    onCancelled()
                    return
                }
                weekEntries.addAll(result)

                val calendar = Calendar.getInstance()
                calendar.setTime(start.toDate())
                calendar.add(Calendar.DATE, 1)
                val next = DateNoTime(calendar.getTime())
                if (next.after(end)) {
                    val prefs = this@ExportThread.activity.appContext.preferences
                    val fileUri = exportSettings.csvFileUri
                    if (fileUri == null) {
                        handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                        this@ExportThread.running = false
                        return
                    }
                    val exporter = MyDayCsvExporter(
                        this@ExportThread.activity,
                        prefs,
                        this@ExportThread.activity.appContext.edition,
                        Uri.parse(fileUri)
                    )
                    val exportResult = exporter.exportCollection(weekEntries as List<IIdProvider>)
                    if (exportResult === DataExportResult.SUCCESS) {
                        handler.sendMessage(handler.obtainMessage(0, ExportState.DONE))
                    } else {
                        handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    }
                    this@ExportThread.running = false
                } else {
                    collectMyDayItemsFor(this@ExportThread, next, end, weekEntries)
                }
            }

            // A data-access failure ends the job and is also passed to the activity's own error
            // handling.
            override fun onFailure(e: IDataAccessError) {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(e)
            }

            override fun onCancelled() {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
        }
        loadDayEntries(start, callback)
    }

    /**
     * Exports the whole weight history, whatever dates are selected. All rows come from one cursor
     * query and are written in a single pass, so there is no day-by-day recursion here.
     */
    private fun exportWeightNumbersCsv() {
        val callback = object : IDataAccessCallback<Cursor> {
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            override fun onSuccess(cursor: Cursor?) {
                // The cursor is closed on this early exit as well, since nothing else reads it
                // afterwards.
                if (activity.isFinishing) {
                    cursor?.close()
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                val bodyWeightEntries = ArrayList<BodyWeight>()
                if (cursor != null) {
                    // A conversion error stops the reading loop but not the export: entries read
                    // before the failure are still written, and the finally block closes the
                    // cursor in both cases. A null or empty cursor gives an empty list, which
                    // still goes to the exporter.
                    try {
                        if (cursor.moveToFirst()) {
                            val converter = BodyWeightConverter()
                            do {
                                val item =
                                    converter.convertCursorToEntry(cursor, AppLocale.EN) as BodyWeight
                                // newest entry first
                                bodyWeightEntries.add(0, item)
                            } while (cursor.moveToNext())
                        }
                    } catch (e: Exception) {
                        Log.e("ExportThread", "Reading of body weight entry failed.")
                    } finally {
                        cursor.close()
                    }
                }
                // The target Uri is only checked after the cursor has been fully read and closed.
                val uri = exportSettings.csvFileUri
                if (uri == null) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                val prefs = this@ExportThread.activity.appContext.preferences
                val exporter = WeightDiaryExporter(
                    this@ExportThread.activity,
                    prefs,
                    Uri.parse(uri)
                )
                val result = exporter.exportCollection(bodyWeightEntries)
                if (result === DataExportResult.SUCCESS) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.DONE))
                } else {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                }
                this@ExportThread.running = false
            }

            override fun onFailure(e: IDataAccessError) {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(e)
            }

            override fun onCancelled() {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
        }
        activity.appContext.dataAccess.getAllWeightsAsCursor(this.activity, callback)
    }

    /**
     * Day-by-day collection for the analysis PDF. After the last day, the DaySummaryEntry list,
     * the open analysis sections and the file name go to a ReferenceCriteriaPrinter, and
     * printDocument then reports DONE or ERROR.
     */
    private fun _collectAnalysisPdf(
        start: DateNoTime,
        end: DateNoTime,
        weekEntries: MutableList<Any>
    ) {
        val callback = object : ChartLoadCallback {
            public override fun onSuccess(
                analysis: AnalysisDetails,
                data: CombinedData,
                animate: Boolean
            ) {
                if (activity.isFinishing) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                val entry = DaySummaryEntry.FACTORY.create(
                    analysis,
                    this@ExportThread.activity,
                    this@ExportThread.activity.appContext.preferences
                )
                weekEntries.add(entry)
                val calendar = Calendar.getInstance()
                calendar.setTime(start.toDate())
                calendar.add(Calendar.DATE, 1)
                val next = DateNoTime(calendar.getTime())
                if (next.after(end)) {
                    // Without a configured file name, the printer gets Export.pdf. printDocument
                    // derives the print job name separately from the same setting.
                    var fileName = exportSettings.fileName
                    if (fileName == null) {
                        fileName = "Export.pdf"
                    }
                    printDocumentFor(
                        this@ExportThread,
                        ReferenceCriteriaPrinter(
                            this@ExportThread.activity,
                            this@ExportThread.activity.appContext,
                            exportData.openAnalysisSections,
                            fileName,
                            weekEntries as List<DaySummaryEntry>
                        )
                    )
                    return
                }
                collectAnalysisPdfItems(this@ExportThread, next, end, weekEntries)
            }
        }
        val calculator = AnalysisCalculator()
        calculator.showAnalysis(
            callback,
            this.activity,
            null,
            exportData.meal,
            DisplayProperty.ENERGY,
            start,
            start
        )
    }

    /**
     * Collects the diary entries of each day the same way as _collectMyDayItems and then prints
     * them with a DiaryPrintAdapter. The nutrition display property defaults to ENERGY when none
     * is selected.
     */
    private fun _collectNutritionPdf(
        start: DateNoTime,
        end: DateNoTime,
        weekEntries: MutableList<Any>
    ) {
        val callback = object : IDataAccessCallback<List<Any>> {
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            override fun onSuccess(result: List<Any>) {
                if (activity.isFinishing) {
                    onCancelled()
                    return
                }
                weekEntries.addAll(result)

                val calendar = Calendar.getInstance()
                calendar.setTime(start.toDate())
                calendar.add(Calendar.DATE, 1)
                val next = DateNoTime(calendar.getTime())
                if (next.after(end)) {
                    var displayProperty = exportData.nutritionDisplayProperty
                    if (displayProperty == null) {
                        displayProperty = DisplayProperty.ENERGY
                    }
                    var fileName = exportSettings.fileName
                    if (fileName == null) {
                        fileName = "Export.pdf"
                    }
                    printDocumentFor(
                        this@ExportThread,
                        DiaryPrintAdapter(
                            this@ExportThread.activity,
                            this@ExportThread.activity.appContext,
                            displayProperty,
                            fileName,
                            weekEntries as List<DatedEntry>
                        )
                    )
                } else {
                    collectNutritionPdfItems(this@ExportThread, next, end, weekEntries)
                }
            }

            override fun onFailure(e: IDataAccessError) {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(e)
            }

            override fun onCancelled() {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
        }
        loadDayEntries(start, callback)
    }

    /**
     * PDF dispatch. Number and diary sources are printed through a print adapter, while chart
     * sources open a chart dialog whose listener handles the rest.
     */
    private fun exportPdf() {
        when (exportData.source) {
            ExportDataSource.MY_DAY -> this.exportMyDayPdf()
            ExportDataSource.ANALYSIS_NUMBERS -> this.exportAnalysisNumbersPdf()
            ExportDataSource.ANALYSIS_CHART -> this.exportAnalysisChart()
            ExportDataSource.ANALYSIS_ENERGY_DISTRIBUTION -> this.exportEnergyDistributionChart()
            ExportDataSource.WEIGHT_NUMBERS -> this.exportWeightNumbersPdf()
            ExportDataSource.WEIGHT_CHART -> this.exportWeightChart()
            ExportDataSource.MAIN -> this.exportMainPdf()
        }
    }

    /**
     * Loads the analysis for the whole selected range in one request, not day by day, then shows
     * the combined chart in a dialog on the main thread. CombinedChartExporter receives the data,
     * the animate flag, the start date and the display property.
     */
    private fun exportAnalysisChart() {
        val displayProperty: DisplayProperty =
            exportData.nutritionDisplayProperty ?: DisplayProperty.ENERGY
        val start: DateNoTime = DateNoTime(
            exportData.startDate ?: Date()
        )
        val end: DateNoTime = DateNoTime(
            exportData.endDate ?: start.toDate()
        )
        val callback = object : ChartLoadCallback {
            public override fun onSuccess(
                analysis: AnalysisDetails,
                data: CombinedData,
                animate: Boolean
            ) {
                if (activity.isFinishing) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                // The dialog is added from a Runnable posted to the main looper, because fragment
                // transactions belong on the main thread.
                val mainThreadHandler = Handler(Looper.getMainLooper())
                mainThreadHandler.post(
                    Runnable { showDialog(this@ExportThread, data, animate, start, displayProperty) })
            }

            private fun showDialog(
                thread: ExportThread,
                data: CombinedData,
                animate: Boolean,
                start: DateNoTime,
                displayProperty: DisplayProperty
            ) {
                // The activity can start finishing between posting the Runnable and running it, so
                // it is checked again here.
                if (thread.getActivityProperty().isFinishing) {
                    thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
                    thread.running = false
                    return
                }
                val combinedChartDialogFragment = CombinedChartDialogFragment()
                // Everything after the dialog appears is left to the listener stored in
                // resumeListener; this method ends once the fragment has been attached.
                combinedChartDialogFragment.resumeListener = (
                    CombinedChartExporter(
                        thread,
                        combinedChartDialogFragment,
                        data,
                        animate,
                        start,
                        displayProperty
                    )
                )
                // commit throws IllegalStateException when the activity has already saved its
                // state. That case ends the job with ERROR instead of crashing the app.
                try {
                    thread.getActivityProperty().supportFragmentManager.beginTransaction().add(
                        android.R.id.content, combinedChartDialogFragment
                    ).commit()
                } catch (e: IllegalStateException) {
                    thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
                    thread.running = false
                }
            }
        }
        val calculator = AnalysisCalculator()
        calculator.showAnalysis(callback, this.activity, null, null, displayProperty, start, end)
    }

    /**
     * Pie chart variant of exportAnalysisChart. The selected meal is passed to the analysis, and
     * PieChartExporter receives the analysis details and the start date.
     */
    private fun exportEnergyDistributionChart() {
        val meal = exportData.meal
        val displayProperty: DisplayProperty =
            exportData.nutritionDisplayProperty ?: DisplayProperty.ENERGY
        val start: DateNoTime = DateNoTime(
            exportData.startDate ?: Date()
        )
        val end: DateNoTime = DateNoTime(
            exportData.endDate ?: start.toDate()
        )
        val callback = object : ChartLoadCallback {
            public override fun onSuccess(
                analysis: AnalysisDetails,
                data: CombinedData,
                animate: Boolean
            ) {
                if (activity.isFinishing) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                val mainThreadHandler = Handler(Looper.getMainLooper())
                mainThreadHandler.post(Runnable { showDialog(this@ExportThread, analysis, start) })
            }

            private fun showDialog(thread: ExportThread, analysis: AnalysisDetails, start: DateNoTime) {
                if (thread.getActivityProperty().isFinishing) {
                    thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
                    thread.running = false
                    return
                }
                val pieChartDialogFragment = PieChartDialogFragment()
                pieChartDialogFragment.resumeListener = (
                    PieChartExporter(
                        thread,
                        pieChartDialogFragment,
                        analysis,
                        start
                    )
                )
                try {
                    thread.getActivityProperty().supportFragmentManager.beginTransaction().add(
                        android.R.id.content, pieChartDialogFragment
                    ).commit()
                } catch (e: IllegalStateException) {
                    thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
                    thread.running = false
                }
            }
        }
        val calculator = AnalysisCalculator()
        calculator.showAnalysis(callback, this.activity, null, meal, displayProperty, start, end)
    }

    private fun exportAnalysisNumbersPdf() {
        val start = DateNoTime(exportData.startDate ?: Date())
        val end = DateNoTime(exportData.endDate ?: start.toDate())
        _collectAnalysisPdf(start, end, ArrayList())
    }

    private fun exportMyDayPdf() {
        val start = DateNoTime(exportData.startDate ?: Date())
        val end = DateNoTime(exportData.endDate ?: start.toDate())
        _collectNutritionPdf(start, end, ArrayList())
    }

    /**
     * Builds the main report. DateUtil.isSameDay chooses between two queries: for a single day
     * only that day's job activity is fetched, and for a longer range all job activities of the
     * range are fetched. Either way, a date-keyed map and the empty data list go to
     * _collectStatistics through collectStatisticsFor.
     */
    private fun exportMainPdf() {
        val start = DateNoTime(exportData.startDate ?: Date())
        val end = DateNoTime(exportData.endDate ?: start.toDate())
        val data = ArrayList<Any>()
        if (DateUtil.isSameDay(start.toDate(), end.toDate())) {
            val jobActivityCallback = object : IDataAccessCallback<JobActivity> {
                override fun callOnSuccessFromUiThread(): Boolean {
                    return false
                }

                public override fun onSuccess(result: JobActivity?) {
                    val jobActivity = result
                    if (activity.isFinishing) {
                        handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                        this@ExportThread.running = false
                        return
                    }
                    // A null job activity ends the job and is reported to the activity as an
                    // UnknownDataAccessError.
                    if (jobActivity == null) {
                        handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                        this@ExportThread.running = false
                        activity.handleDataAccessError(UnknownDataAccessError())
                        return
                    }
                    // The map is keyed by the date stored in the job activity, the same key the
                    // range branch uses. _collectStatistics looks up the job activity by its start
                    // date.
                    val activityMap = LinkedHashMap<DateNoTime, JobActivity>()
                    activityMap.put(jobActivity.date, jobActivity)
                    collectStatisticsFor(this@ExportThread, start, end, activityMap, data)
                }

                override fun onFailure(e: IDataAccessError) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    activity.handleDataAccessError(e)
                }

                override fun onCancelled() {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                }
            }
            activity.appContext.dataAccess.getJobActivity(
                activity,
                jobActivityCallback,
                start
            )
        } else {
            val jobActivitiesCallback = object : IDataAccessCallback<List<JobActivity>> {
                override fun callOnSuccessFromUiThread(): Boolean {
                    return false
                }

                public override fun onSuccess(result: List<JobActivity>?) {
                    if (activity.isFinishing) {
                        handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                        this@ExportThread.running = false
                        return
                    }
                    if (result == null) {
                        handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                        this@ExportThread.running = false
                        activity.handleDataAccessError(UnknownDataAccessError())
                        return
                    }
                    // associateBy keeps the last job activity when several share a date. Days
                    // without a job activity are absent from the map, so the lookup for them later
                    // yields null.
                    val activityMap = result.associateBy { it.date }
                    collectStatisticsFor(this@ExportThread, start, end, activityMap, data)
                }

                override fun onFailure(e: IDataAccessError) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    activity.handleDataAccessError(e)
                }

                override fun onCancelled() {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                }
            }
            activity.appContext.dataAccess.getAllJobActivities(
                activity,
                jobActivitiesCallback,
                start,
                end
            )
        }
    }

    /**
     * Loads the weight line chart data for the range, with WEIGHT as the default property, and
     * shows it in a line chart dialog. Its LineChartExporter also receives the start date.
     */
    private fun exportWeightChart() {
        val start: DateNoTime =
            DateNoTime(exportData.startDate ?: Date())
        val end: DateNoTime = DateNoTime(
            exportData.endDate ?: start.toDate()
        )
        val selectedProperty: WeightDisplayProperty =
            exportData.weightDisplayProperty ?: WeightDisplayProperty.WEIGHT
        val callback: LineChartCallback = object : LineChartCallback {
            public override fun onChartDataLoaded(
                data: LineData,
                limitLines: List<LimitLine>?,
                calendarEvent: EventDietAssistant
            ) {
                if (activity.isFinishing) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                val mainThreadHandler = Handler(Looper.getMainLooper())
                mainThreadHandler.post(
                    Runnable {
                        showDialog(
                            this@ExportThread,
                            data,
                            limitLines,
                            selectedProperty,
                            start
                        )
                    })
            }

            // Unlike the ChartLoadCallback objects above, this weight chart callback also handles
            // failure and cancellation reported by the weight loader.
            override fun onFailure(e: IDataAccessError) {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(e)
            }

            override fun onCancelled() {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }

            private fun showDialog(
                thread: ExportThread,
                data: LineData,
                limitLines: List<LimitLine>?,
                selectedProperty: WeightDisplayProperty,
                start: DateNoTime
            ) {
                if (thread.getActivityProperty().isFinishing) {
                    thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
                    thread.running = false
                    return
                }
                val lineChartDialogFragment = LineChartDialogFragment()
                lineChartDialogFragment.resumeListener = (
                    LineChartExporter(
                        thread,
                        lineChartDialogFragment,
                        data,
                        limitLines,
                        selectedProperty,
                        start
                    )
                )
                try {
                    thread.getActivityProperty().supportFragmentManager.beginTransaction().add(
                        android.R.id.content, lineChartDialogFragment
                    ).commit()
                } catch (e: IllegalStateException) {
                    thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
                    thread.running = false
                }
            }
        }
        val calculator = WeightChartCalculator()
        calculator.loadChart(callback, this.activity, selectedProperty, start, end)
    }

    /**
     * PDF counterpart of exportWeightNumbersCsv: the whole weight history goes to a
     * WeightPrintAdapter in cursor order, without the reversal used for the CSV. Reading errors
     * keep the entries read so far.
     */
    private fun exportWeightNumbersPdf() {
        val callback = object : IDataAccessCallback<Cursor> {
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            public override fun onSuccess(cursor: Cursor?) {
                if (activity.isFinishing) {
                    cursor?.close()
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                val bodyWeightEntries = ArrayList<BodyWeight>()
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            val converter = BodyWeightConverter()
                            do {
                                val item =
                                    converter.convertCursorToEntry(cursor, AppLocale.EN) as BodyWeight
                                bodyWeightEntries.add(item)
                            } while (cursor.moveToNext())
                        }
                    } catch (e: Exception) {
                        Log.e("ExportThread", "Reading of body weight entry failed.")
                    } finally {
                        cursor.close()
                    }
                }
                var fileName = exportSettings.fileName
                if (fileName == null) {
                    fileName = "Export.pdf"
                }
                printDocumentFor(
                    this@ExportThread,
                    WeightPrintAdapter(
                        this@ExportThread.activity,
                        this@ExportThread.activity.appContext,
                        fileName,
                        bodyWeightEntries
                    )
                )
            }

            override fun onFailure(e: IDataAccessError) {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(e)
            }

            override fun onCancelled() {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
        }
        activity.appContext.dataAccess.getAllWeightsAsCursor(this.activity, callback)
    }

    // Loads the data of one day step by step (diet assistant event, weight, consumptions
    // and trainings, statistics, charts) and hands the collected results to the report callback.
    private fun _collectStatistics(
        sDate: DateNoTime,
        eDate: DateNoTime,
        jobActivities: Map<DateNoTime, JobActivity>,
        summaries: ArrayList<Any>
    ) {
        // Preferences are read once, up front. The unit system selects kilograms for METRIC and
        // pounds for any other value, and the chosen unit is handed to the weight-number step.
        val iAppContext = this.activity.appContext
        val prefs = iAppContext.preferences
        val unitSystem = prefs.getUnitSystem(this.activity)
        val weightUnit = if (UnitSystem.METRIC === unitSystem) {
            WeightUnit.KILOGRAM
        } else {
            WeightUnit.POUND
        }
        // These Ref holders are shared boxes. Steps of the chain below write their results into
        // them, and DailyReportCallback, created before any box is filled, receives the boxes
        // themselves rather than their contents. weightKg stays 0.0 until the weight step stores a
        // value.
        val weight = Ref.ObjectRef<BodyWeight?>()
        val weightKg = Ref.DoubleRef()
        val recentActivities = ArrayList<Any>()
        val event = Ref.ObjectRef<EventDietAssistant?>()
        val trainingStatisticsSummary = Ref.ObjectRef<TrainingStatisticsSummary?>()
        val jobActivityStatisticsSummary = Ref.ObjectRef<JobActivityStatisticsSummary?>()
        val statisticsSummary = Ref.ObjectRef<StatisticsSummary?>()
        val weightChart = Ref.ObjectRef<Bitmap?>()
        // The callbacks are declared in reverse order of execution, because each one must already
        // reference the next. They run as: diet assistant event, body weight, consumptions and
        // trainings, training statistics, job activity energy, nutrition statistics, weight
        // numbers, chart bitmap, and finally this report callback. The summaries list reaches it
        // through an unchecked cast to MutableList<ExportSummary>.
        val finalCallback = DailyReportCallback(
            statisticsSummary,
            summaries as MutableList<ExportSummary>,
            sDate,
            event,
            weight,
            trainingStatisticsSummary,
            jobActivityStatisticsSummary,
            weightChart,
            eDate,
            this,
            jobActivities
        )
        // WeightLoadCallback is given chartBitmapCallback, and chartBitmapCallback is given
        // finalCallback together with the weightChart box, which links the last three steps of the
        // chain.
        val chartBitmapCallback = ChartBitmapCallback(this, weightChart, finalCallback, sDate)
        val weightNumberCallback =
            WeightLoadCallback(this, weightUnit, event, sDate, chartBitmapCallback, iAppContext)
        val statisticsCallback = object : IDataAccessCallback<StatisticsSummary> {
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            public override fun onSuccess(result: StatisticsSummary?) {
                val summaryStats = result
                if (activity.isFinishing) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                if (summaryStats == null) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    activity.handleDataAccessError(UnknownDataAccessError())
                    return
                }
                // The nutrition statistics are stored, then getWeightsNumberToDate is called for
                // sDate and continues with weightNumberCallback.
                statisticsSummary.element = summaryStats
                iAppContext.dataAccess.getWeightsNumberToDate(
                    activity, weightNumberCallback,
                    sDate, 30
                )
            }

            override fun onFailure(e: IDataAccessError) {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(e)
            }

            override fun onCancelled() {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
        }
        val jobActivityDataCallback = object : IDataAccessCallback<JobActivityStatisticsSummary> {
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            public override fun onSuccess(result: JobActivityStatisticsSummary?) {
                val jobActivityStats = result
                if (activity.isFinishing) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                if (jobActivityStats == null) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    activity.handleDataAccessError(UnknownDataAccessError())
                    return
                }
                jobActivityStatisticsSummary.element = jobActivityStats
                // Only the Consumption items of the day's mixed list of consumptions and trainings
                // are passed on. The nutrition summary is requested for sDate only, with the
                // points system, fiber and water preferences.
                val consumptions = ArrayList<Consumption>()
                val typedSequence: Sequence<Consumption> = recentActivities
                    .asSequence()
                    .filterIsInstance<Consumption>()
                consumptions.addAll(typedSequence)
                NutritionSummarizer().loadSummaries(
                    this@ExportThread.activity,
                    iAppContext,
                    statisticsCallback,
                    prefs.getWwPointsSystem(this@ExportThread.activity),
                    prefs.isCarbsIncludeFiber(this@ExportThread.activity),
                    prefs.isWaterFromLiquidsOnly(this@ExportThread.activity),
                    sDate,
                    sDate,
                    null,
                    null,
                    consumptions
                )
            }

            override fun onFailure(e: IDataAccessError) {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(e)
            }

            override fun onCancelled() {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
        }
        val trainingStatsCallback = object : IDataAccessCallback<TrainingStatisticsSummary> {
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            public override fun onSuccess(result: TrainingStatisticsSummary?) {
                val trainingStats = result
                if (activity.isFinishing) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                if (trainingStats == null) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    activity.handleDataAccessError(UnknownDataAccessError())
                    return
                }
                trainingStatisticsSummary.element = trainingStats
                // The job activity for this day may be missing from the map, in which case null is
                // passed on. The energy summary also uses the weight in kilograms stored by the
                // weight step.
                val jobActivity = jobActivities[sDate]
                JobActivityEnergy.deliverEnergySummary(
                    activity,
                    iAppContext,
                    jobActivityDataCallback,
                    weightKg.element,
                    jobActivity,
                    sDate
                )
            }

            override fun onFailure(e: IDataAccessError) {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(e)
            }

            override fun onCancelled() {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
        }
        val activityCallback = object : IDataAccessCallback<List<IIdProvider>> {
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            public override fun onSuccess(result: List<IIdProvider>?) {
                val recentConsumptions = result
                if (this@ExportThread.activity.isFinishing()) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                // The list is cleared first, so it only holds this day's consumptions and
                // trainings. The later job activity step reads the same list object, not a copy.
                recentActivities.clear()
                if (recentConsumptions != null) {
                    recentActivities.addAll(recentConsumptions)
                }
                // Training statistics are requested for sDate only, with the same list passed
                // through a cast to ArrayList<IIdProvider>.
                TrainingStatistics.loadSummaryForContext(
                    this@ExportThread.activity,
                    iAppContext,
                    trainingStatsCallback,
                    sDate,
                    sDate,
                    null, null,
                    recentActivities as ArrayList<IIdProvider>
                )
            }

            override fun onFailure(e: IDataAccessError) {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(e)
            }

            override fun onCancelled() {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
        }
        val weightCallback = object : IDataAccessCallback<BodyWeight> {
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            public override fun onSuccess(result: BodyWeight?) {
                val weightResult = result
                if (activity.isFinishing) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                // A null weight ends the report with an UnknownDataAccessError, so the chain only
                // reaches the consumption step after a weight has been stored.
                if (weightResult == null) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    activity.handleDataAccessError(UnknownDataAccessError())
                    return
                }
                weight.element = weightResult
                weightKg.element = weightResult.weightKg
                // Consumptions and trainings are requested for sDate only, with the weight in
                // kilograms, true and null as the remaining arguments.
                iAppContext.dataAccess
                    .getAllConsumptionsAndTrainings(
                        this@ExportThread.activity,
                        iAppContext,
                        activityCallback,
                        sDate,
                        sDate,
                        weightKg.element,
                        true,
                        null
                    )
            }

            override fun onFailure(e: IDataAccessError) {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(e)
            }

            override fun onCancelled() {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
        }
        val dataAccessCallback = object : IDataAccessCallback<EventDietAssistant> {
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            // First step of the chain. The diet assistant event for sDate is stored, then the
            // weight of that day is loaded with false as the last argument, whereas loadDayEntries
            // passes true.
            public override fun onSuccess(result: EventDietAssistant) {
                val calendarEvent = result
                if (activity.isFinishing) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                event.element = calendarEvent
                BodyWeightLoader.getWeightByDate(
                    this@ExportThread.activity,
                    iAppContext.dataAccess, weightCallback, sDate, false
                )
            }

            override fun onFailure(e: IDataAccessError) {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(e)
            }

            override fun onCancelled() {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
        }
        // Starts the chain; everything else happens in the callbacks above, in reverse order of
        // their declaration.
        DietAssistantEvents.loadAssistantEventForActivity(
            this.activity,
            sDate,
            dataAccessCallback
        )
    }

    /**
     * Hands the adapter to the system print service, which shows its own print or save-as-PDF
     * screen. DONE is sent as soon as print returns, not when the user finishes the print job, and
     * only an ActivityNotFoundException turns into ERROR.
     */
    private fun printDocument(adapter: PrintDocumentAdapter) {
        val printManager =
            this.activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        var fileName: String? = exportSettings.fileName
        if (fileName == null) {
            // Without a file name, the job is named after the app name from the app context,
            // followed by Document.
            fileName = this.activity.appContext.getAppName(this.activity, true) + " Document"
        }
        // The job name is the file name with underscores turned into spaces and everything from
        // the first dot removed. For example, My_Week_Report.pdf becomes My Week Report, and
        // a.b.pdf becomes a.
        var tempName = fileName.replace('_', ' ')
        if (tempName.contains('.')) {
            tempName = tempName.split('.').first()
        }
        try {
            printManager.print(tempName, adapter, null)
        } catch (e: ActivityNotFoundException) {
            Log.e("ExportThread", "printManager.print(...) failed", e)
            handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
            this.running = false
            return
        }
        handler.sendMessage(handler.obtainMessage(0, ExportState.DONE))
        this.running = false
    }

    /**
     * Share dispatch. Only the three chart sources produce an image; every other source gets the
     * not-supported message.
     */
    private fun exportChart() {
        when (exportData.source) {
            ExportDataSource.ANALYSIS_CHART -> this.exportCombinedChart()
            ExportDataSource.ANALYSIS_ENERGY_DISTRIBUTION -> this.exportPieChart()
            ExportDataSource.WEIGHT_CHART -> this.exportWeightLineChart()
            else -> this.reportNotSupported()
        }
    }

    /**
     * Loads the data the same way as exportAnalysisChart, for the whole range, but the dialog gets
     * a CombinedChartShareListener, which receives neither the start date nor the display
     * property.
     */
    private fun exportCombinedChart() {
        val displayProperty: DisplayProperty =
            exportData.nutritionDisplayProperty ?: DisplayProperty.ENERGY
        val start: DateNoTime = DateNoTime(
            exportData.startDate ?: Date()
        )
        val end: DateNoTime = DateNoTime(
            exportData.endDate ?: start.toDate()
        )
        val callback = object : ChartLoadCallback {
            public override fun onSuccess(
                analysis: AnalysisDetails,
                data: CombinedData,
                animate: Boolean
            ) {
                if (activity.isFinishing) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                val mainThreadHandler = Handler(Looper.getMainLooper())
                mainThreadHandler.post(Runnable { showDialog(this@ExportThread, data, animate) })
            }

            private fun showDialog(thread: ExportThread, data: CombinedData, animate: Boolean) {
                if (thread.getActivityProperty().isFinishing) {
                    thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
                    thread.running = false
                    return
                }
                val combinedChartDialogFragment = CombinedChartDialogFragment()
                combinedChartDialogFragment.resumeListener = (
                    CombinedChartShareListener(
                        thread,
                        combinedChartDialogFragment,
                        data, animate
                    )
                )
                try {
                    thread.getActivityProperty().supportFragmentManager.beginTransaction().add(
                        android.R.id.content, combinedChartDialogFragment
                    ).commit()
                } catch (e: IllegalStateException) {
                    thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
                    thread.running = false
                }
            }
        }
        val calculator = AnalysisCalculator()
        calculator.showAnalysis(callback, this.activity, null, null, displayProperty, start, end)
    }

    /**
     * Pie chart for sharing. PieChartShareListener receives only the thread, the fragment and the
     * analysis, with the selected meal applied when the analysis was loaded.
     */
    private fun exportPieChart() {
        val meal = exportData.meal
        val displayProperty: DisplayProperty =
            exportData.nutritionDisplayProperty ?: DisplayProperty.ENERGY
        val start: DateNoTime = DateNoTime(
            exportData.startDate ?: Date()
        )
        val end: DateNoTime = DateNoTime(
            exportData.endDate ?: start.toDate()
        )
        val callback = object : ChartLoadCallback {
            public override fun onSuccess(
                analysis: AnalysisDetails,
                data: CombinedData,
                animate: Boolean
            ) {
                if (activity.isFinishing) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                val mainThreadHandler = Handler(Looper.getMainLooper())
                mainThreadHandler.post(Runnable { showDialog(this@ExportThread, analysis) })
            }

            private fun showDialog(thread: ExportThread, analysis: AnalysisDetails) {
                if (thread.getActivityProperty().isFinishing) {
                    thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
                    thread.running = false
                    return
                }
                val pieChartDialogFragment = PieChartDialogFragment()
                pieChartDialogFragment.resumeListener = (
                    PieChartShareListener(
                        thread,
                        pieChartDialogFragment,
                        analysis
                    )
                )
                try {
                    thread.getActivityProperty().supportFragmentManager.beginTransaction().add(
                        android.R.id.content, pieChartDialogFragment
                    ).commit()
                } catch (e: IllegalStateException) {
                    thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
                    thread.running = false
                }
            }
        }
        val calculator = AnalysisCalculator()
        calculator.showAnalysis(callback, this.activity, null, meal, displayProperty, start, end)
    }

    /**
     * Weight line chart for sharing through ShareLineChartCallback, which, unlike
     * LineChartExporter, receives no start date.
     */
    private fun exportWeightLineChart() {
        val start: DateNoTime =
            DateNoTime(exportData.startDate ?: Date())
        val end: DateNoTime = DateNoTime(
            exportData.endDate ?: start.toDate()
        )
        val selectedProperty: WeightDisplayProperty =
            exportData.weightDisplayProperty ?: WeightDisplayProperty.WEIGHT
        val callback: LineChartCallback = object : LineChartCallback {
            public override fun onChartDataLoaded(
                data: LineData,
                limitLines: List<LimitLine>?,
                calendarEvent: EventDietAssistant
            ) {
                if (activity.isFinishing) {
                    handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                val mainThreadHandler = Handler(Looper.getMainLooper())
                mainThreadHandler.post(
                    Runnable { showDialog(this@ExportThread, data, limitLines, selectedProperty) })
            }

            override fun onFailure(e: IDataAccessError) {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(e)
            }

            override fun onCancelled() {
                handler.sendMessage(handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }

            private fun showDialog(
                thread: ExportThread,
                data: LineData,
                limitLines: List<LimitLine>?,
                selectedProperty: WeightDisplayProperty
            ) {
                if (thread.getActivityProperty().isFinishing) {
                    thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
                    thread.running = false
                    return
                }
                val lineChartDialogFragment = LineChartDialogFragment()
                lineChartDialogFragment.resumeListener = (
                    ShareLineChartCallback(
                        thread,
                        lineChartDialogFragment,
                        data,
                        limitLines,
                        selectedProperty
                    )
                )
                try {
                    thread.getActivityProperty().supportFragmentManager.beginTransaction().add(
                        android.R.id.content, lineChartDialogFragment
                    ).commit()
                } catch (e: IllegalStateException) {
                    thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
                    thread.running = false
                }
            }
        }
        val calculator = WeightChartCalculator()
        calculator.loadChart(callback, this.activity, selectedProperty, start, end)
    }

    /**
     * Returns an empty string when there is no start date. When an end date is set and differs,
     * the result is the start, the hyphen resource and the end; the start's format depends on the
     * value format returned for that time span. Otherwise only the start date is formatted. The
     * comparison uses Date.equals, so the same day with different times is treated as a range.
     */
    private fun buildDateDescription(): String {
        val dateDescription = StringBuilder()
        if (exportData.startDate != null) {
            if (exportData.endDate != null && exportData.startDate != exportData.endDate) {
                val calendar = Calendar.getInstance()
                calendar.setTime(exportData.startDate!!)
                val valueFormat: DateFormatUtil.DateValueFormat =
                    DateFormatUtil.getDateValueFormatForTimeSpanAndStartDate(
                        exportData.startDate,
                        exportData.endDate
                    )
                dateDescription.append(
                    DateFormatUtil.formatDate(
                        this.dateFormat,
                        valueFormat,
                        DateFormatUtil.getDateFormatOrder(this.activity),
                        calendar,
                        false,
                        false
                    )
                )
                dateDescription.append(this.activity.getString(R.string.refcriteria_date_hyphen))
                dateDescription.append(
                    this.dateFormat.format(
                        exportData.endDate,
                        false
                    )
                )
            } else {
                dateDescription.append(
                    this.dateFormat.format(
                        exportData.startDate,
                        false
                    )
                )
            }
        }
        return dateDescription.toString()
    }

    /**
     * Renders the energy pie chart of a single day for a caller that wants the bitmap. The
     * analysis is loaded for start only, with no meal, and SharePieChartCallback is given the
     * caller's callback. A finishing activity cancels through that callback, while a failed commit
     * reports ERROR through the handler directly.
     */
    private fun fetchEnergyPieChart(
        callback: IDataAccessCallback<in Bitmap>,
        start: DateNoTime
    ) {
        val chartCallback = object : ChartLoadCallback {
            public override fun onSuccess(
                analysis: AnalysisDetails,
                data: CombinedData,
                animate: Boolean
            ) {
                if (activity.isFinishing) {
                    callback.onCancelled()
                    return
                }
                val mainThreadHandler = Handler(Looper.getMainLooper())
                mainThreadHandler.post(Runnable { showDialog(this@ExportThread, callback, analysis) })
            }

            private fun showDialog(
                thread: ExportThread,
                callback: IDataAccessCallback<in Bitmap>,
                analysis: AnalysisDetails
            ) {
                if (thread.getActivityProperty().isFinishing) {
                    callback.onCancelled()
                    return
                }
                val pieChartDialogFragment = PieChartDialogFragment()
                pieChartDialogFragment.resumeListener = (
                    SharePieChartCallback(
                        thread,
                        callback,
                        pieChartDialogFragment,
                        analysis
                    )
                )
                try {
                    thread.getActivityProperty().supportFragmentManager.beginTransaction().add(
                        android.R.id.content, pieChartDialogFragment
                    ).commit()
                } catch (e: IllegalStateException) {
                    thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
                    thread.running = false
                }
            }
        }
        val calculator = AnalysisCalculator()
        calculator.showAnalysis(
            chartCallback,
            this.activity,
            null,
            null,
            DisplayProperty.ENERGY,
            start,
            start
        )
    }

    /**
     * Posts the dialog creation to the main looper, so callers may invoke this from a background
     * thread.
     */
    private fun showLineChart(
        callback: IDataAccessCallback<in Bitmap>,
        data: LineData,
        limitLines: List<LimitLine>?
    ) {
        val mainThreadHandler = Handler(Looper.getMainLooper())
        mainThreadHandler.post(
            Runnable { showLineChartDialog(this@ExportThread, callback, data, limitLines) })
    }

    private fun showLineChartDialog(
        thread: ExportThread,
        callback: IDataAccessCallback<in Bitmap>,
        data: LineData,
        limitLines: List<LimitLine>?
    ) {
        if (thread.getActivityProperty().isFinishing) {
            callback.onCancelled()
            return
        }
        // The fragment receives an integer argument under extraMaxChartSize.
        // LineChartExportCallback is given the caller's callback together with the data and the
        // limit lines.
        val params = Bundle()
        params.putInt("extraMaxChartSize", 240)
        val lineChartDialogFragment = LineChartDialogFragment()
        lineChartDialogFragment.setArguments(params)
        lineChartDialogFragment.resumeListener = (
            LineChartExportCallback(
                thread,
                callback,
                lineChartDialogFragment,
                data,
                limitLines
            )
        )
        try {
            thread.getActivityProperty().supportFragmentManager.beginTransaction().add(
                android.R.id.content, lineChartDialogFragment
            ).commit()
        } catch (e: IllegalStateException) {
            thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
            thread.running = false
        }
    }

    /**
     * Collects one day's diary entries for the CSV and PDF diary exports. Preferences and the
     * express ids are read once here. Then the job activity for the date is loaded, then the body
     * weight, and BodyWeightCallback builds the day's entries and delivers them to the given
     * callback.
     */
    private fun loadDayEntries(
        date: DateNoTime,
        callback: IDataAccessCallback<List<Any>>
    ) {
        val iAppContext = this.activity.appContext
        val edition = iAppContext.edition
        val prefs = iAppContext.preferences
        val considerBEN4Trainings = prefs.isConsiderBasicEnergyNeeds4Trainings(this.activity)
        val carbsIncludeFiber = prefs.isCarbsIncludeFiber(this.activity)
        // The points system is read only for the FULL edition; other editions pass null.
        val wwPointsSystem: WwPointsSystem?
        if (CcnfEdition.FULL === edition) {
            wwPointsSystem = prefs.getWwPointsSystem(this.activity)
        } else {
            wwPointsSystem = null
        }
        val oxalicAcidTrafficLight = prefs.isOxalicAcidTrafficLight(this.activity)
        val fakeExpressFoodId = iAppContext.fakeExpressEnergyFoodId
        val fakeExpressLegacyId = iAppContext.fakeExpressLegacyEnergyFoodId
        val fakeExpressSport = iAppContext.fakeExpressSportId
        val activityCallback = object : IDataAccessCallback<JobActivity> {
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            // The job activity may be null and is passed to BodyWeightCallback unchanged.
            public override fun onSuccess(jobActivity: JobActivity?) {
                val bodyWeightCallback = BodyWeightCallback(
                    this@ExportThread, callback, prefs,
                    date, edition, jobActivity, iAppContext,
                    fakeExpressFoodId, fakeExpressLegacyId, wwPointsSystem,
                    carbsIncludeFiber, oxalicAcidTrafficLight, fakeExpressSport,
                    considerBEN4Trainings
                )
                BodyWeightLoader.getWeightByDate(
                    this@ExportThread.activity,
                    iAppContext.dataAccess, bodyWeightCallback, date, true
                )
            }

            // Failure and cancellation of this first step go straight to the caller's callback,
            // whose handlers end the job.
            override fun onFailure(e: IDataAccessError) {
                callback.onFailure(e)
            }

            override fun onCancelled() {
                callback.onCancelled()
            }
        }
        JobActivityLoader.loadJobActivity(this.activity, date, activityCallback)
    }

    public fun getActivityProperty(): AbstractDbAccessingActivity {
        return this.activity
    }

    /**
     * Returns one authority string per edition, reachable from outside through getAuthorityFor.
     */
    private fun getFileProviderAuthority(): String {
        return when (this.activity.appContext.edition) {
            CcnfEdition.FULL -> "calories.full.export.file.provider"
            CcnfEdition.WORLD -> "calories.world.export.file.provider"
            CcnfEdition.PURINE -> "calories.gout2.export.file.provider"
        }
    }

    /**
     * Writes the chart bitmap as a file under DCIM/subDirectory and then registers it in
     * MediaStore. Returns false when the folder cannot be created or writing throws an
     * IOException; otherwise returns true only if the MediaStore insert returns a Uri.
     */
    private fun saveImageToGallery(
        chart: Chart<*>,
        fileName: String,
        subDirectory: String,
        description: String,
        imageFormat: CompressFormat,
        quality: Int
    ): Boolean {
        var quality = quality
        // A quality outside 0 to 100 falls back to 50, so -1 and 120 both become 50.
        // Bitmap.compress ignores the quality for PNG.
        if (quality < 0 || quality > 100) {
            quality = 50
        }
        val now = System.currentTimeMillis()
        val externalDirectory = Environment.getExternalStorageDirectory()

        val outputDir = File(externalDirectory.absolutePath + "/" + Environment.DIRECTORY_DCIM + "/" + subDirectory)
        if (!outputDir.exists()) {
            val created = outputDir.mkdirs()
            if (!created) {
                Log.e(
                    "ExportThread",
                    "Saving image to gallery failed. Unable to create folder " + outputDir.getAbsoluteFile()
                )
                return false
            }
        }
        val mimeType: String
        val imageFileName: String
        // PNG and WEBP get their own extension and MIME type; any other format is treated as JPEG,
        // and a name already ending in .jpeg keeps it instead of gaining .jpg. For example, report
        // with PNG becomes report.png, and photo.jpeg with JPEG stays photo.jpeg.
        when (imageFormat) {
            CompressFormat.PNG -> {
                imageFileName = appendExtension(fileName, "png")
                mimeType = "image/png"
            }

            CompressFormat.WEBP -> {
                imageFileName = appendExtension(fileName, "webp")
                mimeType = "image/webp"
            }

            else -> {
                imageFileName = appendExtension(fileName, "jpg", "jpeg")
                mimeType = "image/jpeg"
            }
        }
        val outputFilePath = outputDir.getAbsolutePath() + "/" + imageFileName

        var stream: FileOutputStream? = null
        try {
            stream = FileOutputStream(outputFilePath)
            chart.getChartBitmap().compress(imageFormat, quality, stream)
            stream.flush()
        } catch (e: IOException) {
            Log.e("ExportThread", "Saving image to gallery failed", e)
            return false
        } finally {
            stream?.close()
        }
        // The size is read back from the written file, after the stream has been closed in the
        // finally block above.
        val sizeInBytes: Long = File(outputFilePath).length()
        val relativePath = Environment.DIRECTORY_DCIM + "/" + subDirectory + "/"
        // The MediaStore row describes the file just written. DATE_ADDED is in seconds, hence the
        // milliseconds divided by 1000, and RELATIVE_PATH ends with a slash, for example
        // DCIM/Export/.
        val values = ContentValues(8)
        values.put(MediaStore.MediaColumns.TITLE, imageFileName)
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName)
        values.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, description)
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0)
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
        values.put(MediaStore.MediaColumns.SIZE, sizeInBytes)

        val imageUri =
            activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        return imageUri != null
    }

    /**
     * Converts the day's consumptions into export rows in their original order. The express ids,
     * points system, fiber setting, edition and oxalic acid flag are passed unchanged to every
     * row. An item that is not a Consumption makes the loop throw ClassCastException.
     */
    private fun toConsumptionItems(
        consumptions: List<IIdProvider>,
        foodName: String?,
        fakeExpressEnergyFoodId: Long,
        fakeExpressLegacyEnergyFoodId: Long,
        wwPointSystem: WwPointsSystem?,
        carbsIncludeFiber: Boolean,
        edition: CcnfEdition,
        oxalicAcidTrafficLight: Boolean
    ): MutableList<DatedEntry> {
        val result = ArrayList<DatedEntry>(consumptions.size)
        val items: List<Consumption> = consumptions as List<Consumption>
        for (consumption in items) {
            result.add(
                ExportConsumption.FACTORY.create(
                    consumption,
                    foodName,
                    fakeExpressEnergyFoodId,
                    fakeExpressLegacyEnergyFoodId,
                    wwPointSystem,
                    carbsIncludeFiber,
                    edition,
                    oxalicAcidTrafficLight
                )
            )
        }
        return result
    }

    /**
     * Same conversion for trainings. Each row is built from the training, the sport name, the
     * basic energy need, the express sport id and the flag for considering basic energy needs.
     */
    private fun toTrainingItems(
        trainings: List<IIdProvider>,
        sport: String?,
        basicEnergyNeed: Double,
        fakeExpressSport: Long,
        considerBEN4Trainings: Boolean
    ): MutableList<DatedEntry> {
        val ret = ArrayList<DatedEntry>(trainings.size)
        val items: List<Training> = trainings as List<Training>
        for (training in items) {
            ret.add(
                ExportTraining.FACTORY.create(
                    training,
                    sport,
                    basicEnergyNeed,
                    fakeExpressSport,
                    considerBEN4Trainings
                )
            )
        }
        return ret
    }

    // appends the extension unless the name already ends with it or with the alternative one
    private fun appendExtension(
        fileName: String,
        expectedExtension: String,
        alternativeExtension: String? = null
    ): String {
        // For example: report with png gives report.png; photo.jpeg with jpg and jpeg stays
        // photo.jpeg; Report.PNG with png gains a second extension, because endsWith is
        // case-sensitive.
        if (!fileName.endsWith(".$expectedExtension") &&
            (alternativeExtension == null || !fileName.endsWith(".$alternativeExtension"))
        ) {
            return "$fileName.$expectedExtension"
        } else {
            return fileName
        }
    }

    /**
     * Plain getters that let holders of the thread read the values it was constructed with.
     */
    public fun getExportDataProperty(): ExportData {
        return this.exportData
    }

    public fun getExportSettingsProperty(): ExportSettings {
        return this.exportSettings
    }

    public fun getHandlerProperty(): Handler {
        return this.handler
    }

    /**
     * dateFormat is created before dispatch, because chart descriptions built later read it. A
     * destination other than the three handled here starts nothing and sends no message.
     */
    public override fun run() {
        this.dateFormat = ShortDateWithDayOfWeekFormat(this.activity)
        if (this.exportSettings.destination === ExportDestination.PDF_FILE_OR_PRINT) {
            exportPdf()
        } else if (this.exportSettings.destination === ExportDestination.PNG_SHARE) {
            exportChart()
        } else if (this.exportSettings.destination === ExportDestination.CSV_FILE) {
            exportNumbers()
        }
    }

    /**
     * Returns the running field unchanged.
     */
    public fun isRunning(): Boolean {
        return this.running
    }

    /**
     * Forwarders that take the thread as an explicit argument and call its private members, so any
     * code holding an ExportThread reference can reach them without the members becoming public.
     */
    companion object {
        /**
         * PNG is the format returned to every caller of getImageFormat.
         */
        private val IMAGE_FORMAT = CompressFormat.PNG

        public fun getImageFormat(): CompressFormat {
            return IMAGE_FORMAT
        }

        fun dismissFragment(thread: ExportThread, dialog: DialogFragment) {
            thread.dismissDialog(dialog)
        }

        fun deleteImageFile(thread: ExportThread, path: String): Boolean {
            return thread.deleteImage(path)
        }

        fun getImagePath(
            thread: ExportThread,
            baseName: String,
            subDirectory: String,
            format: CompressFormat
        ): String {
            return thread.buildImagePath(baseName, subDirectory, format)
        }

        fun applyCombinedChart(
            thread: ExportThread,
            chart: CombinedChart,
            data: CombinedData,
            limitLines: List<LimitLine>?,
            numberChart: Boolean,
            drawChartLabels: Boolean
        ) {
            thread.configureCombinedChart(chart, data, limitLines, numberChart, drawChartLabels)
        }

        fun applyPieChart(
            thread: ExportThread,
            chart: PieChart,
            analysis: AnalysisDetails,
            drawChartLabels: Boolean
        ) {
            thread.configurePieChart(chart, analysis, drawChartLabels)
        }

        fun applyLineChart(
            thread: ExportThread,
            chart: LineChart,
            data: LineData,
            limitLines: List<LimitLine>?,
            selectedProperty: WeightDisplayProperty,
            drawDescription: Boolean,
            drawChartLabels: Boolean
        ) {
            thread.configureLineChart(
                chart,
                data,
                limitLines,
                selectedProperty,
                drawDescription,
                drawChartLabels
            )
        }

        fun collectEnergyCsv(
            thread: ExportThread,
            start: DateNoTime,
            end: DateNoTime,
            weekEntries: MutableList<Any>
        ) {
            thread._collectEnergyDistributionCsv(start, end, weekEntries)
        }

        fun collectAnalysisCsvItems(
            thread: ExportThread,
            start: DateNoTime,
            end: DateNoTime,
            weekEntries: MutableList<Any>
        ) {
            thread._collectAnalysisCsv(start, end, weekEntries)
        }

        fun collectMyDayItemsFor(
            thread: ExportThread,
            start: DateNoTime,
            end: DateNoTime,
            weekEntries: MutableList<Any>
        ) {
            thread._collectMyDayItems(start, end, weekEntries)
        }

        fun collectAnalysisPdfItems(
            thread: ExportThread,
            start: DateNoTime,
            end: DateNoTime,
            weekEntries: MutableList<Any>
        ) {
            thread._collectAnalysisPdf(start, end, weekEntries)
        }

        fun collectNutritionPdfItems(
            thread: ExportThread,
            start: DateNoTime,
            end: DateNoTime,
            weekEntries: MutableList<Any>
        ) {
            thread._collectNutritionPdf(start, end, weekEntries)
        }

        fun collectStatisticsFor(
            thread: ExportThread,
            start: DateNoTime,
            end: DateNoTime,
            jobActivities: Map<DateNoTime, JobActivity>,
            summaries: ArrayList<Any>
        ) {
            thread._collectStatistics(start, end, jobActivities, summaries)
        }

        fun printDocumentFor(thread: ExportThread, adapter: PrintDocumentAdapter) {
            thread.printDocument(adapter)
        }

        fun fetchPieChartFor(
            thread: ExportThread,
            callback: IDataAccessCallback<in Bitmap>,
            start: DateNoTime
        ) {
            thread.fetchEnergyPieChart(callback, start)
        }

        fun showLineChartFor(
            thread: ExportThread,
            callback: IDataAccessCallback<in Bitmap>,
            data: LineData,
            limitLines: List<LimitLine>?
        ) {
            thread.showLineChart(callback, data, limitLines)
        }

        /**
         * Valid only after run has started; before that, reading the lateinit field throws.
         */
        fun getDateFormat(thread: ExportThread): ShortDateWithDayOfWeekFormat {
            return thread.dateFormat
        }

        fun getAuthorityFor(thread: ExportThread): String {
            return thread.getFileProviderAuthority()
        }

        fun saveImageFor(
            thread: ExportThread,
            chart: Chart<*>,
            fileName: String,
            subDirectory: String,
            description: String,
            imageFormat: CompressFormat,
            quality: Int
        ): Boolean {
            return thread.saveImageToGallery(
                chart,
                fileName,
                subDirectory,
                description,
                imageFormat,
                quality
            )
        }

        /**
         * Lets any holder of the thread mark the job as finished or running again.
         */
        fun setRunning(thread: ExportThread, running: Boolean) {
            thread.running = running
        }

        fun toConsumptionItemsFor(
            thread: ExportThread,
            consumptions: List<IIdProvider>,
            foodName: String?,
            fakeExpressEnergyFoodId: Long,
            fakeExpressLegacyEnergyFoodId: Long,
            wwPointSystem: WwPointsSystem?,
            carbsIncludeFiber: Boolean,
            edition: CcnfEdition,
            oxalicAcidTrafficLight: Boolean
        ): MutableList<DatedEntry> {
            return thread.toConsumptionItems(
                consumptions,
                foodName,
                fakeExpressEnergyFoodId,
                fakeExpressLegacyEnergyFoodId,
                wwPointSystem,
                carbsIncludeFiber,
                edition,
                oxalicAcidTrafficLight
            )
        }

        fun toTrainingItemsFor(
            thread: ExportThread,
            trainings: List<IIdProvider>,
            sport: String?,
            basicEnergyNeed: Double,
            fakeExpressSport: Long,
            considerBEN4Trainings: Boolean
        ): MutableList<DatedEntry> {
            return thread.toTrainingItems(
                trainings,
                sport,
                basicEnergyNeed,
                fakeExpressSport,
                considerBEN4Trainings
            )
        }
    }
}
