/*
 * Exports nutrition, energy and body-weight data on its own thread, taking the CSV, PDF or image
 * path that matches the settings' destination and the export data's source. Most paths walk a date
 * range one day at a time. A loader callback adds the day's result to a shared list and then
 * starts the next day from inside itself, so days stay in order and only the final callback writes
 * the CSV file or hands a PDF adapter to the print service. Each path ends by sending an
 * ExportState through the handler and clearing running. The weight-detail PDF chains several
 * asynchronous loads per day through callbacks that share local variables, and draws its line
 * chart on the main looper.
 */
package org.calnenia.ccnf.common.gui.export

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Log
import androidx.fragment.app.DialogFragment
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import java.io.File
import java.util.Calendar
import java.util.Date
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.dataexport.DataExportResult
import org.calnenia.android.common.io.ExternalStorageHelper
import org.calnenia.android.common.util.DateFormatUtil
import org.calnenia.android.common.util.DateUtil
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.core.util.NumberFormatter
import org.calnenia.ccnf.common.core.util.DietAssistantLoader
import org.calnenia.ccnf.common.core.util.UnitConverter
import org.calnenia.ccnf.common.core.util.BodyWeightLoader
import org.calnenia.ccnf.common.core.export.BodyWeightCsvExporter
import org.calnenia.ccnf.common.core.export.ConsumptionCsvExporter
import org.calnenia.ccnf.common.core.export.ConsumptionDay
import org.calnenia.ccnf.common.core.export.ConsumptionRow
import org.calnenia.ccnf.common.core.export.DayExportRow
import org.calnenia.ccnf.common.core.export.DistributionReport
import org.calnenia.ccnf.common.core.export.EnergyCsvExporter
import org.calnenia.ccnf.common.core.export.NutrientCsvExporter
import org.calnenia.ccnf.common.core.export.NutrientRow
import org.calnenia.ccnf.common.core.export.TrainingRow
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.calculation.distribution.DistributionCalculator
import org.calnenia.ccnf.common.gui.analysis.AnalysisChartListener
import org.calnenia.ccnf.common.gui.analysis.AnalysisDetails
import org.calnenia.ccnf.common.gui.analysis.AnalysisLoader
import org.calnenia.ccnf.common.gui.export.pdf.EnergyPdfDocument
import org.calnenia.ccnf.common.gui.export.pdf.BodyWeightPdfDocument
import org.calnenia.ccnf.common.gui.export.pdf.NutritionPdfDocument
import org.calnenia.ccnf.common.gui.export.pdf.WeightChartPdfDocument
import org.calnenia.ccnf.common.gui.export.data.ExportData
import org.calnenia.ccnf.common.gui.export.data.ExportDataSource
import org.calnenia.ccnf.common.gui.export.data.ExportDestination
import org.calnenia.ccnf.common.gui.export.data.ExportSettings
import org.calnenia.ccnf.common.gui.export.data.ExportState
import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity
import org.calnenia.ccnf.common.gui.util.NoDecimalPlaceValueFormatter
import org.calnenia.ccnf.common.gui.util.SingleDecimalPlaceValueFormatter
import org.calnenia.ccnf.common.gui.util.ThreeDecimalPlacesValueFormatter
import org.calnenia.ccnf.common.gui.weight.WeightChartLoader
import org.calnenia.ccnf.common.gui.weight.WeightChartStyle
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.data.Consumption
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates
import org.calnenia.ccnf.common.io.data.EventDietAssistant
import org.calnenia.ccnf.common.io.data.JobActivityStatisticsSummary
import org.calnenia.ccnf.common.io.data.StatisticsSummary
import org.calnenia.ccnf.common.io.data.Training
import org.calnenia.ccnf.common.io.data.TrainingStatisticsSummary
import org.calnenia.ccnf.common.io.data.WeightUnit
import org.calnenia.ccnf.common.io.database.BodyWeightConverter
import org.calnenia.ccnf.common.io.prefs.AppLocale
import org.calnenia.ccnf.common.io.prefs.UnitSystem
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem
import org.calnenia.ccnf.common.logic.analysis.AnalysisEngine
import org.calnenia.ccnf.common.logic.analysis.ConsumptionStatisticsLoader
import org.calnenia.ccnf.common.logic.analysis.StatisticsLoader
import org.calnenia.ccnf.common.logic.myday.DayConsumptionLoader
import org.calnenia.ccnf.common.logic.myday.DisplayProperty
import org.calnenia.ccnf.common.logic.weight.WeightDisplayProperty

/**
 * Thread class for handling the export.
 */
class ExportThread(val activity: AbstractDbAccessingActivity, val handler: Handler, val exportData: ExportData,
    val exportSettings: ExportSettings) : Thread("Calories Export Thread") {

    /**
     * Assigned at the start of run; buildDescription reads it, so chart descriptions can only be
     * built after run has begun, or an UninitializedPropertyAccessException is thrown.
     */
    private lateinit var dateFormat: ShortDateWithDayOfWeekFormat

    /**
     * Starts true and is cleared when a path ends in DONE, ERROR, cancellation or an unsupported
     * source, so a caller can poll it to see whether the export is still going. The setter is
     * private, and the code never sets it back to true.
     */
    var running: Boolean = true
        private set

    /**
     * Sends the not-supported string resource id as the message's what, with ERROR as its obj, so
     * the receiver can show that text; the CSV, PDF and image dispatchers all fall back to it.
     */
    private fun reportNotSupported() {
        handler.sendMessage(this.handler.obtainMessage(R.string.export_message_not_supported,
                ExportState.ERROR))
        running = false
    }

    private fun buildImageFilePath(name: String, folder: String, format: Bitmap.CompressFormat): String {
        // Picks the file extension from the compression format; any format other than PNG or WEBP
        // gets ".jpg".
        var fnSuffix = when (format) {
            Bitmap.CompressFormat.PNG -> ".png"
            Bitmap.CompressFormat.WEBP -> ".webp"
            else -> ".jpg"
        }
        // Avoids doubling the extension, so "chart.png" with PNG stays "chart.png" while "chart"
        // becomes "chart.png".
        if (name.endsWith(fnSuffix)) {
            fnSuffix = ""
        }
        // If ExternalStorageHelper returns no directory, the path is built on the absolute path of
        // an empty File instead.
        val extMedia = ExternalStorageHelper.getExternalDir(activity) ?: File("")
        // Result has the form <external dir>/DCIM/<folder>/<name><suffix>; the folder is only part
        // of the string and is not created here.
        return File(extMedia.absolutePath + "/DCIM/" + folder).absolutePath + "/" + name + fnSuffix
    }

    private fun getDefaultFolder(): String {
        return ExternalStorageHelper.getDefaultAppFolder(activity)
    }

    /**
     * Sets up a non-interactive combined chart for a static export. It clears earlier axis state,
     * adds the optional limit lines, pins both y axes to start at 0 and then either loads the data
     * or clears the chart when it has no values.
     */
    private fun styleCombinedChart(lineChart: CombinedChart, dailyData: CombinedData, limitLines: List<LimitLine>?,
        decimalPlace: Boolean, description: Boolean) {
        // Touch, drag, scale, highlight and zoom are all turned off because the chart is only
        // rendered, never used by hand.
        lineChart.setLogEnabled(false)
        lineChart.setDrawGridBackground(true)
        lineChart.setDrawBorders(true)
        lineChart.setBorderColor(Color.BLACK)
        lineChart.setBorderWidth(0.5f)
        lineChart.setTouchEnabled(false)
        lineChart.setDragEnabled(false)
        lineChart.setScaleEnabled(false)
        lineChart.setHighlightPerDragEnabled(false)
        lineChart.setHighlightPerTapEnabled(false)
        lineChart.setPinchZoom(false)
        lineChart.setDoubleTapToZoomEnabled(false)
        lineChart.setHighlightPerDragEnabled(false)
        val xAxis = lineChart.xAxis
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setDrawAxisLine(true)
        xAxis.setDrawGridLines(true)
        // decimalPlace picks one-decimal or whole-number labels, and the same choice is applied to
        // both y axes below.
        if (decimalPlace) {
            lineChart.axisLeft.valueFormatter = SingleDecimalPlaceValueFormatter()
        } else {
            lineChart.axisLeft.valueFormatter = NoDecimalPlaceValueFormatter()
        }
        // Axis bounds and limit lines are reset first so settings from an earlier use of the same
        // chart view do not carry over.
        lineChart.axisLeft.resetAxisMinValue()
        lineChart.axisLeft.resetAxisMaxValue()
        lineChart.axisLeft.removeAllLimitLines()
        if (decimalPlace) {
            lineChart.axisRight.valueFormatter = SingleDecimalPlaceValueFormatter()
        } else {
            lineChart.axisRight.valueFormatter = NoDecimalPlaceValueFormatter()
        }
        lineChart.axisRight.resetAxisMinValue()
        lineChart.axisRight.resetAxisMaxValue()
        lineChart.axisRight.removeAllLimitLines()
        lineChart.legend.textColor = Color.BLACK
        lineChart.legend.setWordWrapEnabled(false)
        lineChart.legend.position = Legend.LegendPosition.BELOW_CHART_CENTER
        // Limit lines are only added when there is data. The axis maximum is raised only when a
        // limit lies above the data's highest value, leaving 1 % headroom: yMax 2000 with a limit
        // of 2500 sets both axes' maximum to 2525.
        if (dailyData.yValCount > 0 && limitLines != null) {
            val leftAxis = lineChart.axisLeft
            leftAxis.setDrawLimitLinesBehindData(true)
            // highestLimit tracks the largest value seen so far, so a later, smaller limit does
            // not lower a maximum already set for a bigger one.
            var highestLimit = dailyData.yMax
            for (ll in limitLines) {
                leftAxis.addLimitLine(ll)
                val value = ll.limit
                if (value > highestLimit) {
                    highestLimit = value
                    val axisMax = value * 1.01f
                    leftAxis.setAxisMaxValue(axisMax)
                    lineChart.axisRight.setAxisMaxValue(axisMax)
                }
            }
        }
        // Both axes always start at 0, whatever the data's minimum is.
        lineChart.axisLeft.setAxisMinValue(0f)
        lineChart.axisRight.setAxisMinValue(0f)
        // The description is the nutrition display property, if any, then ", " and then the date
        // text from buildDescription.
        if (description) {
            val sb = StringBuilder()
            if (exportData.nutritionDisplayProperty != null) {
                sb.append(exportData.nutritionDisplayProperty!!.toString())
                sb.append(", ")
            }
            sb.append(buildDescription())
            lineChart.setDescription(sb.toString())
        } else {
            lineChart.setDescription("")
        }
        // With no y values the chart is cleared rather than given empty data; otherwise the data
        // is set and invalidate asks for a redraw.
        if (dailyData.yValCount == 0) {
            lineChart.clear()
        } else {
            lineChart.data = dailyData
            lineChart.invalidate()
        }
    }

    /**
     * Fills a pie chart with the fat, carbs, protein and alcohol shares that
     * DistributionCalculator works out from the analysis summary. The percentages go into the
     * slice labels, and the on-slice value text is made transparent.
     */
    private fun fillPieChart(pieChart: PieChart, result: AnalysisDetails, description: Boolean) {
        // Raw distribution values are used as slice sizes, so the chart does not convert them to
        // percentages a second time.
        pieChart.setUsePercentValues(false)
        pieChart.setDrawHoleEnabled(false)
        pieChart.setDrawCenterText(false)
        pieChart.rotationAngle = 0f
        pieChart.isRotationEnabled = true
        // Passing null clears any highlighted slice left over from earlier use of this view.
        pieChart.highlightValues(null)
        // The summary values are passed in the order fat, carbs, protein, alcohol, and the labels,
        // entries and colors below follow that same order.
        val distributionResult = DistributionCalculator.calculate(
                result.summary().getValue(DaySummaryValueIndices.INDEX_FAT),
                result.summary().getValue(DaySummaryValueIndices.INDEX_CARB),
                result.summary().getValue(DaySummaryValueIndices.INDEX_PROTEIN),
                result.summary().getValue(DaySummaryValueIndices.INDEX_ALCOHOL))
        // Each label is the localized nutrient name, a space, the share formatted by
        // NumberFormatter and a percent sign, so the numbers appear in the legend.
        val chartXVals = ArrayList<String>(4)
        chartXVals.add(this.activity.getString(R.string.widget_text_fat) + " "
                + NumberFormatter.format(distributionResult.fat(), 1, false) + "%")
        chartXVals.add(this.activity.getString(R.string.widget_text_carbs) + " "
                + NumberFormatter.format(distributionResult.carbs(), 1, false) + "%")
        chartXVals.add(this.activity.getString(R.string.widget_text_protein) + " "
                + NumberFormatter.format(distributionResult.protein(), 1, false) + "%")
        chartXVals.add(this.activity.getString(R.string.widget_text_alcohol) + " "
                + NumberFormatter.format(distributionResult.alcohol(), 1, false) + "%")
        // Each Entry's x index (0 to 3) ties it to the label at the same position in chartXVals.
        val yValues = ArrayList<Entry>(4)
        yValues.add(Entry(distributionResult.fat().toFloat(), 0))
        yValues.add(Entry(distributionResult.carbs().toFloat(), 1))
        yValues.add(Entry(distributionResult.protein().toFloat(), 2))
        yValues.add(Entry(distributionResult.alcohol().toFloat(), 3))
        // With a description the legend is shown in black below the chart, and the text is the
        // date span plus the meal name when a meal is set.
        if (description) {
            pieChart.legend.textColor = Color.BLACK
            pieChart.legend.setWordWrapEnabled(false)
            pieChart.legend.position = Legend.LegendPosition.BELOW_CHART_CENTER
            val descriptionSb = StringBuilder(buildDescription())
            if (exportData.meal != null) {
                descriptionSb.append(", ")
                descriptionSb.append(exportData.meal!!.name)
            }
            pieChart.setDescription(descriptionSb.toString())
        } else {
            // Without a description the legend is switched off and its text color set to 0,
            // leaving a bare pie.
            pieChart.legend.textColor = 0
            pieChart.legend.setEnabled(false)
            pieChart.setDescription("")
        }
        // These are color resource ids, not color values; setColors with the activity as context
        // turns them into colors.
        val colors = intArrayOf(R.color.energy_distribution_fat, R.color.energy_distribution_carbs,
                R.color.energy_distribution_protein, R.color.energy_distribution_alcohol)
        val pieDataSet = PieDataSet(yValues, "")
        // Zero slice spacing and selection shift keep the slices touching and unshifted in the
        // image.
        pieDataSet.sliceSpace = 0.0f
        pieDataSet.selectionShift = 0.0f
        pieDataSet.setColors(colors, this.activity)
        val pieData = PieData(chartXVals, pieDataSet)
        // Slice values are hidden because the percentages are already in the labels.
        pieData.setValueTextColor(Color.TRANSPARENT)
        pieChart.data = pieData
        pieChart.invalidate()
    }

    /**
     * Sets up a non-interactive line chart for weight data. It picks the decimal places from the
     * weight display property, hides the legend, can hide all axis labels, and widens the y axis
     * so limit lines such as a goal weight stay visible.
     */
    private fun styleLineChart(lineChart: LineChart, lineData: LineData, limitLines: List<LimitLine>?,
        weightDisplayProperty: WeightDisplayProperty, description: Boolean, labels: Boolean) {
        lineChart.setLogEnabled(false)
        lineChart.setDrawGridBackground(true)
        lineChart.setDrawBorders(true)
        lineChart.setBorderColor(Color.BLACK)
        lineChart.setBorderWidth(0.5f)
        lineChart.setTouchEnabled(false)
        lineChart.setDragEnabled(false)
        lineChart.setScaleEnabled(false)
        lineChart.setHighlightPerDragEnabled(false)
        lineChart.setHighlightPerTapEnabled(false)
        lineChart.setPinchZoom(false)
        lineChart.setDoubleTapToZoomEnabled(false)
        lineChart.setHighlightPerDragEnabled(false)
        val xAxis = lineChart.xAxis
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setDrawAxisLine(true)
        xAxis.setDrawGridLines(true)
        // labels controls the x-axis labels here and the left and right y-axis labels below.
        xAxis.setDrawLabels(labels)
        // WHR and WHTR are ratios and get three decimal places; every other weight property gets
        // one.
        val decimalPlace = WeightDisplayProperty.WHR != weightDisplayProperty && WeightDisplayProperty.WHTR != weightDisplayProperty

        lineChart.axisLeft.valueFormatter = if (decimalPlace) SingleDecimalPlaceValueFormatter() else ThreeDecimalPlacesValueFormatter()
        lineChart.axisLeft.resetAxisMinValue()
        lineChart.axisLeft.resetAxisMaxValue()
        lineChart.axisLeft.removeAllLimitLines()
        lineChart.axisLeft.setDrawLabels(labels)

        lineChart.axisRight.valueFormatter = if (decimalPlace) SingleDecimalPlaceValueFormatter() else ThreeDecimalPlacesValueFormatter()
        lineChart.axisRight.resetAxisMinValue()
        lineChart.axisRight.resetAxisMaxValue()
        lineChart.axisRight.removeAllLimitLines()
        lineChart.axisRight.setDrawLabels(labels)

        // The legend is always off, since there is one data set with a blank label.
        lineChart.legend.textColor = 0
        lineChart.legend.setEnabled(false)

        // A limit line below the data lowers the axis minimum to 99 % of the limit, and one above
        // raises the maximum to 101 %. With data from 72 to 80 and a goal line at 70, both axes
        // start at 69.3 while the maximum stays automatic.
        if (limitLines != null) {
            val leftAxis = lineChart.axisLeft
            leftAxis.setDrawLimitLinesBehindData(true)
            var lowestLimit = lineData.yMin
            var highestLimit = lineData.yMax
            for (ll in limitLines) {
                leftAxis.addLimitLine(ll)
                val limit = ll.limit
                if (limit < lowestLimit) {
                    lowestLimit = limit
                    val axisMin = limit * 0.99f
                    leftAxis.setAxisMinValue(axisMin)
                    lineChart.axisRight.setAxisMinValue(axisMin)
                }
                if (limit > highestLimit) {
                    highestLimit = limit
                    val axisMax = limit * 1.01f
                    leftAxis.setAxisMaxValue(axisMax)
                    lineChart.axisRight.setAxisMaxValue(axisMax)
                }
            }
        }
        // The description is the weight display property, if any, then ", " and then
        // buildDescription's date text.
        if (description) {
            val sb = StringBuilder()
            if (exportData.weightDisplayProperty != null) {
                sb.append(exportData.weightDisplayProperty!!.toString())
                sb.append(", ")
            }
            sb.append(buildDescription())
            lineChart.setDescription(sb.toString())
        } else {
            lineChart.setDescription("")
        }
        // Same empty-data rule as the combined chart: no values clears the chart instead of
        // drawing an empty line.
        if (lineData.yValCount == 0) {
            lineChart.clear()
        } else {
            lineChart.data = lineData
            lineChart.invalidate()
        }
    }

    /**
     * Chooses the CSV exporter by data source. Food consumption exports go through
     * startTrainingCsvExport, which gathers per-day ConsumptionDay lists. Sources not listed,
     * including a null source, end in reportNotSupported.
     */
    private fun dispatchCsvExport() {
        when (exportData.source) {
            ExportDataSource.EXPORT_FOOD_CONSUMPTIONS -> startTrainingCsvExport()
            ExportDataSource.EXPORT_NUTRIENT_CONSUMPTIONS -> startNutrientCsvExport()
            ExportDataSource.EXPORT_ENERGY_DISTRIBUTION -> startEnergyCsvExport()
            ExportDataSource.EXPORT_BODY_WEIGHT_ENTRIES -> startBodyWeightCsvExport()
            else -> reportNotSupported()
        }
    }

    /**
     * With no start date the export covers today only; with no end date it covers just the start
     * day.
     */
    private fun startEnergyCsvExport() {
        val startDate = exportData.startDate ?: Date()
        val endDate = exportData.endDate ?: Date(startDate.time)
        processEnergyCsvDays(startDate, endDate, ArrayList())
    }

    /**
     * Handles one day and recurses for the next, adding one DistributionReport per day to
     * aggregatedData, which is shared by every call of the run. The CSV is written only after the
     * callback for the last day: a range from 3 to 5 March runs three loads before
     * EnergyCsvExporter gets three rows.
     */
    private fun processEnergyCsvDays(startDate: Date, endDate: Date, aggregatedData: MutableList<DistributionReport>) {
        val callback = object : AnalysisChartListener {
            override fun onChartDataReady(result: AnalysisDetails, combinedData: CombinedData, refListDeleted: Boolean) {
                // If the activity is finishing, the chain stops with ERROR and no further day is
                // loaded.
                if (this@ExportThread.activity.isFinishing) {
                    this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                // Splits the day's summary into fat, carbs, protein and alcohol shares, as
                // fillPieChart does.
                val distributionResult = DistributionCalculator.calculate(
                        result.summary().getValue(DaySummaryValueIndices.INDEX_FAT),
                        result.summary().getValue(DaySummaryValueIndices.INDEX_CARB),
                        result.summary().getValue(DaySummaryValueIndices.INDEX_PROTEIN),
                        result.summary().getValue(DaySummaryValueIndices.INDEX_ALCOHOL))
                // A single space stands in for the meal name when no meal is selected.
                val mealName = this@ExportThread.exportData.meal?.name ?: " "
                val entry = DistributionReport.FACTORY.create(distributionResult, startDate, mealName)
                aggregatedData.add(entry)
                // Calendar.add moves to the next calendar day and handles month and year rollover,
                // so 31 January goes to 1 February.
                val c = Calendar.getInstance()
                c.time = startDate
                c.add(Calendar.DATE, 1)
                val nextDate = c.time
                // The loop ends once the next day lies after endDate. Since nextDate keeps
                // startDate's time of day, an endDate equal to startDate yields exactly one day.
                if (nextDate.after(endDate)) {
                    // Without settings, the CSV goes to the app's default folder under the name
                    // "Export.csv".
                    val folderName = this@ExportThread.exportSettings.csvFolderName ?: getDefaultFolder()
                    val fileName = this@ExportThread.exportSettings.fileName ?: "Export.csv"
                    val exporter = EnergyCsvExporter(this@ExportThread.activity, folderName, fileName)
                    // A null export result counts as ERROR_UNKNOWN, so anything other than SUCCESS
                    // is reported as ERROR.
                    val exportResult = exporter.export(aggregatedData) ?: DataExportResult.ERROR_UNKNOWN
                    if (exportResult == DataExportResult.SUCCESS) {
                        this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.DONE))
                    } else {
                        this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    }
                    this@ExportThread.running = false
                } else {
                    // The next day is started from inside this callback instead of a loop, because
                    // each day's data only arrives asynchronously.
                    processEnergyCsvDays(nextDate, endDate, aggregatedData)
                }
            }
        }
        // Each day gets its own AnalysisLoader, limited to that single day (start and end both
        // startDate) and to the selected meal, if any.
        val loader = AnalysisLoader()
        loader.load(callback, activity, null, exportData.meal, DisplayProperty.ENERGY, startDate, startDate)
    }

    private fun startNutrientCsvExport() {
        val startDate = exportData.startDate ?: Date()
        val endDate = exportData.endDate ?: Date(startDate.time)
        processNutrientCsvDays(startDate, endDate, ArrayList())
    }

    /**
     * Works like processEnergyCsvDays, but each day becomes a NutrientRow built from the analysis
     * result and the app preferences, and NutrientCsvExporter writes the file, also using the app
     * edition.
     */
    private fun processNutrientCsvDays(startDate: Date, endDate: Date, aggregatedData: MutableList<NutrientRow>) {
        val callback = object : AnalysisChartListener {
            override fun onChartDataReady(result: AnalysisDetails, combinedData: CombinedData, refListDeleted: Boolean) {
                if (this@ExportThread.activity.isFinishing) {
                    this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                // One row per day, added in date order because the days are chained one after
                // another.
                aggregatedData.add(NutrientRow.FACTORY.create(result, this@ExportThread.activity, this@ExportThread.activity.appContext.preferences))
                val c = Calendar.getInstance()
                c.time = startDate
                c.add(Calendar.DATE, 1)
                val nextDate = c.time
                if (nextDate.after(endDate)) {
                    val prefs = this@ExportThread.activity.appContext.preferences
                    val folderName = this@ExportThread.exportSettings.csvFolderName ?: getDefaultFolder()
                    val fileName = this@ExportThread.exportSettings.fileName ?: "Export.csv"
                    // The exporter gets the preferences and edition, in addition to the folder and
                    // file name used by the energy export.
                    val exporter = NutrientCsvExporter(this@ExportThread.activity, prefs, this@ExportThread.activity.appContext.edition, folderName, fileName)
                    val exportResult = exporter.export(aggregatedData) ?: DataExportResult.ERROR_UNKNOWN
                    if (exportResult == DataExportResult.SUCCESS) {
                        this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.DONE))
                    } else {
                        this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    }
                    this@ExportThread.running = false
                } else {
                    processNutrientCsvDays(nextDate, endDate, aggregatedData)
                }
            }
        }
        val loader = AnalysisLoader()
        loader.load(callback, activity, null, exportData.meal, DisplayProperty.ENERGY, startDate, startDate)
    }

    /**
     * Covers today when no start date is set, and only the start day when no end date is set.
     */
    private fun startTrainingCsvExport() {
        val startDate = exportData.startDate ?: Date()
        val endDate = exportData.endDate ?: Date(startDate.time)
        processTrainingCsvDays(startDate, endDate, ArrayList())
    }

    /**
     * Collects ConsumptionDay lists one day at a time through loadConsumptions and then writes
     * them with ConsumptionCsvExporter. A cancellation or failure on any day ends the whole export
     * with ERROR.
     */
    private fun processTrainingCsvDays(startDate: Date, endDate: Date, aggregatedData: MutableList<ConsumptionDay>) {
        val callback = object : IDataAccessCallback<List<ConsumptionDay>> {
            // Also used from onSuccess when the activity is finishing, so both cases send the same
            // ERROR and stop.
            override fun onCancelled() {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
            override fun onSuccess(list: List<ConsumptionDay>) {
                // A finishing activity discards the day's data and stops the chain instead of
                // going on to the next day.
                if (this@ExportThread.activity.isFinishing) {
                    this.onCancelled()
                    return
                }
                // A day can give zero, one or several ConsumptionDay entries; all of them are
                // appended in order.
                aggregatedData.addAll(list)
                val c = Calendar.getInstance()
                c.time = startDate
                c.add(Calendar.DATE, 1)
                val nextDate = c.time
                if (nextDate.after(endDate)) {
                    val prefs = this@ExportThread.activity.appContext.preferences
                    val folderName = this@ExportThread.exportSettings.csvFolderName ?: getDefaultFolder()
                    val fileName = this@ExportThread.exportSettings.fileName ?: "Export.csv"
                    val exporter = ConsumptionCsvExporter(this@ExportThread.activity, prefs, this@ExportThread.activity.appContext.edition, folderName, fileName)
                    val exportResult = exporter.export(aggregatedData) ?: DataExportResult.ERROR_UNKNOWN
                    if (exportResult == DataExportResult.SUCCESS) {
                        this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.DONE))
                    } else {
                        this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    }
                    this@ExportThread.running = false
                } else {
                    processTrainingCsvDays(nextDate, endDate, aggregatedData)
                }
            }
            // Besides reporting ERROR, passes the error on to the activity's own data-access error
            // handling.
            override fun onFailure(ex: IDataAccessError) {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(ex)
            }
            // Returns false, so this callback does not ask to have onSuccess called from the UI
            // thread.
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }
        }
        // loadConsumptions is given this single date; the callback asks for the next one after it
        // is done.
        this.loadConsumptions(startDate, callback)
    }

    /**
     * Exports every stored body weight entry, not a date range. All rows are read from a cursor in
     * one pass and written with BodyWeightCsvExporter.
     */
    private fun startBodyWeightCsvExport() {
        val callback: IDataAccessCallback<Cursor?> = object : IDataAccessCallback<Cursor?> {
            override fun onCancelled() {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
            override fun onSuccess(cursor: Cursor?) {
                // The cursor is closed before the early return so it is not left open when the
                // activity is finishing.
                if (this@ExportThread.activity.isFinishing) {
                    cursor?.close()
                    this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                val entries = ArrayList<BodyWeight>()
                // A null cursor is treated as no entries, and an empty CSV export still goes
                // ahead.
                if (cursor != null) {
                    try {
                        // moveToFirst returns false on an empty cursor, so the do-while loop only
                        // runs when there is at least one row.
                        if (cursor.moveToFirst()) {
                            val converter = BodyWeightConverter()
                            do {
                                val entry: IIdProvider? = converter.convertCursorToEntry(cursor, AppLocale.EN)
                                // If conversion yields null or something other than a BodyWeight,
                                // the cast throws; the catch below logs it and keeps the entries
                                // read so far.
                                entries.add(entry as BodyWeight)
                            } while (cursor.moveToNext())
                        }
                    } catch (ex: Exception) {
                        // Reading stops at the first failing row, and the export goes ahead with
                        // the partial list.
                        Log.e(ExportThread.TAG, "Reading of body weight entry failed.")
                    } finally {
                        // The cursor is closed whether reading succeeded or not.
                        cursor.close()
                    }
                }
                // revert order
                entries.reverse()
                // Same defaults as the other CSV exports: the app's default folder and
                // "Export.csv".
                val folderName = this@ExportThread.exportSettings.csvFolderName ?: getDefaultFolder()
                val fileName = this@ExportThread.exportSettings.fileName ?: "Export.csv"
                val appContext: ICcnfAppContext = this@ExportThread.activity.appContext
                val exporter = BodyWeightCsvExporter(this@ExportThread.activity, appContext.preferences, folderName, fileName)
                val exportResult = exporter.export(entries) ?: DataExportResult.ERROR_UNKNOWN
                if (exportResult == DataExportResult.SUCCESS) {
                    this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.DONE))
                } else {
                    this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                }
                this@ExportThread.running = false
            }
            override fun onFailure(ex: IDataAccessError) {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(ex)
            }
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }
        }
        // Loads every weight entry as a cursor; the callback runs the whole export in one step.
        this.activity.appContext.dataAccess.getAllWeightsAsCursor(this.activity, callback)
    }

    /**
     * Adds one NutrientRow per day to aggregatedData and recurses for the next day. After the last
     * day it builds a NutritionPdfDocument from the selected analysis sections and all rows, and
     * hands it to printDocument.
     */
    private fun processNutritionPdfDays(startDate: Date, endDate: Date, aggregatedData: MutableList<NutrientRow>) {
        val callback = object : AnalysisChartListener {
            override fun onChartDataReady(result: AnalysisDetails, combinedData: CombinedData, refListDeleted: Boolean) {
                if (this@ExportThread.activity.isFinishing) {
                    this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                val prefs = this@ExportThread.activity.appContext.preferences
                aggregatedData.add(NutrientRow.FACTORY.create(result, this@ExportThread.activity, prefs))
                val c = Calendar.getInstance()
                c.time = startDate
                c.add(Calendar.DATE, 1)
                val nextDate = c.time
                // printDocument sends DONE and clears running, so this branch leaves that to it.
                if (nextDate.after(endDate)) {
                    val fileName = this@ExportThread.exportSettings.fileName ?: "Export.pdf"
                    val appCtx = this@ExportThread.activity.appContext
                    // The PDF file name defaults to "Export.pdf"; it is also used to build the
                    // print job name.
                    val doc = NutritionPdfDocument(this@ExportThread.activity, appCtx, this@ExportThread.exportData.openAnalysisSections, fileName, aggregatedData)
                    printDocument(doc)
                } else {
                    processNutritionPdfDays(nextDate, endDate, aggregatedData)
                }
            }
        }
        val loader = AnalysisLoader()
        loader.load(callback, activity, null, exportData.meal, DisplayProperty.ENERGY, startDate, startDate)
    }

    /**
     * Collects ConsumptionDay lists one day at a time through loadConsumptions. After the last day
     * it prints an EnergyPdfDocument for the chosen nutrition display property, or for ENERGY if
     * none is set.
     */
    private fun processEnergyPdfDays(startDate: Date, endDate: Date, aggregatedData: MutableList<ConsumptionDay>) {
        val callback = object : IDataAccessCallback<List<ConsumptionDay>> {
            override fun onCancelled() {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
            override fun onSuccess(result: List<ConsumptionDay>) {
                if (this@ExportThread.activity.isFinishing) {
                    this.onCancelled()
                    return
                }
                aggregatedData.addAll(result)
                val c = Calendar.getInstance()
                c.time = startDate
                c.add(Calendar.DATE, 1)
                val nextDate = c.time
                if (nextDate.after(endDate)) {
                    // Without a display property the document uses ENERGY.
                    val property = this@ExportThread.exportData.nutritionDisplayProperty ?: DisplayProperty.ENERGY
                    val fileName = this@ExportThread.exportSettings.fileName ?: "Export.pdf"
                    val appCtx = this@ExportThread.activity.appContext
                    val doc = EnergyPdfDocument(this@ExportThread.activity, appCtx, property, fileName, aggregatedData)
                    printDocument(doc)
                } else {
                    processEnergyPdfDays(nextDate, endDate, aggregatedData)
                }
            }
            override fun onFailure(ex: IDataAccessError) {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(ex)
            }
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }
        }
        this.loadConsumptions(startDate, callback)
    }

    /**
     * Chooses the PDF export by data source. The !! makes a null source throw a
     * NullPointerException here, where the CSV dispatcher sends it to reportNotSupported.
     */
    @SuppressLint("NewApi")
    private fun dispatchPdfExport() {
        when (exportData.source!!) {
            ExportDataSource.EXPORT_NUTRITION_TREND_CHART -> startNutritionTrendPdfExport()
            ExportDataSource.EXPORT_ENERGY_DISTRIBUTION -> startEnergyPdfExport()
            ExportDataSource.EXPORT_DIET_DISTRIBUTION -> startDistributionPdfExport()
            ExportDataSource.EXPORT_MEAL_CHART -> startMealPdfExport()
            ExportDataSource.EXPORT_BODY_WEIGHT_ENTRIES -> startBodyWeightPdfExport()
            ExportDataSource.EXPORT_BODY_WEIGHT_TREND_CHART -> startWeightChartExport()
            ExportDataSource.EXPORT_BODY_WEIGHT_DETAILS -> startWeightDetailPdfExport()
            else -> reportNotSupported()
        }
    }

    /**
     * Runs a single analysis over the whole date range with no meal, and
     * DistributionExportListener handles the result, instead of chaining day by day.
     */
    private fun startDistributionPdfExport() {
        val property = exportData.nutritionDisplayProperty ?: DisplayProperty.ENERGY
        val startDate = exportData.startDate ?: Date()
        val endDate = exportData.endDate ?: Date(startDate.time)
        // The listener gets this thread, the start date and the display property.
        val callback = DistributionExportListener(this, startDate, property)
        val loader = AnalysisLoader()
        loader.load(callback, activity, null, null, property, startDate, endDate)
    }

    /**
     * Runs one analysis over the whole range, limited to the selected meal (null means all meals),
     * and PieChartExportListener handles the result.
     */
    private fun startMealPdfExport() {
        val meal = exportData.meal
        val property = exportData.nutritionDisplayProperty ?: DisplayProperty.ENERGY
        val startDate = exportData.startDate ?: Date()
        val endDate = exportData.endDate ?: Date(startDate.time)
        val callback = PieChartExportListener(this, startDate)
        val loader = AnalysisLoader()
        loader.load(callback, activity, null, meal, property, startDate, endDate)
    }

    /**
     * Energy-distribution PDF exports go through the per-day NutrientRow chain in
     * processNutritionPdfDays.
     */
    private fun startEnergyPdfExport() {
        val startDate = exportData.startDate ?: Date()
        val endDate = exportData.endDate ?: Date(startDate.time)
        processNutritionPdfDays(startDate, endDate, ArrayList())
    }

    /**
     * Nutrition trend chart PDF exports go through the per-day ConsumptionDay chain in
     * processEnergyPdfDays.
     */
    private fun startNutritionTrendPdfExport() {
        val startDate = exportData.startDate ?: Date()
        val endDate = exportData.endDate ?: Date(startDate.time)
        processEnergyPdfDays(startDate, endDate, ArrayList())
    }

    /**
     * Body-weight detail exports build one DayExportRow per day through processWeightChartPdfDays.
     */
    private fun startWeightDetailPdfExport() {
        val startDate = exportData.startDate ?: Date()
        val endDate = exportData.endDate ?: Date(startDate.time)
        processWeightChartPdfDays(startDate, endDate, ArrayList())
    }

    /**
     * Loads the whole range into a weight chart at once, for the chosen weight display property or
     * WEIGHT by default, and LineChartExportListener handles the result.
     */
    private fun startWeightChartExport() {
        val startDate = exportData.startDate ?: Date()
        val endDate = exportData.endDate ?: Date(startDate.time)
        val weightDisplayProperty = exportData.weightDisplayProperty ?: WeightDisplayProperty.WEIGHT
        val callback = LineChartExportListener(this, weightDisplayProperty, startDate)
        val loader = WeightChartLoader()
        loader.load(callback, activity, weightDisplayProperty, startDate, endDate)
    }

    /**
     * Prints a PDF of every stored body weight entry, read from a cursor the same way as in
     * startBodyWeightCsvExport. Unlike the CSV path, the entries keep the cursor's order.
     */
    private fun startBodyWeightPdfExport() {
        val callback: IDataAccessCallback<Cursor?> = object : IDataAccessCallback<Cursor?> {
            override fun onCancelled() {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
            override fun onSuccess(cursor: Cursor?) {
                if (this@ExportThread.activity.isFinishing) {
                    cursor?.close()
                    this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                val entries = ArrayList<BodyWeight>()
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            val converter = BodyWeightConverter()
                            do {
                                val entry: IIdProvider? = converter.convertCursorToEntry(cursor, AppLocale.EN)
                                // As in the CSV path, a null or wrong-typed entry makes the cast
                                // throw, which ends reading early and keeps the earlier entries.
                                entries.add(entry as BodyWeight)
                            } while (cursor.moveToNext())
                        }
                    } catch (ex: Exception) {
                        Log.e(ExportThread.TAG, "Reading of body weight entry failed.")
                    } finally {
                        cursor.close()
                    }
                }
                // The document is printed even with an empty or partial entry list.
                val fileName = this@ExportThread.exportSettings.fileName ?: "Export.pdf"
                val appCtx = this@ExportThread.activity.appContext
                val doc = BodyWeightPdfDocument(this@ExportThread.activity, appCtx, fileName, entries)
                printDocument(doc)
                // printDocument has already cleared running, so setting it again here changes
                // nothing.
                this@ExportThread.running = false
            }
            override fun onFailure(ex: IDataAccessError) {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(ex)
            }
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }
        }
        this.activity.appContext.dataAccess.getAllWeightsAsCursor(this.activity, callback)
    }

    /**
     * Builds one DayExportRow per day through a chain of asynchronous loads: diet assistant event,
     * latest body weight, the day's consumptions and trainings, training, job activity and
     * nutrition statistics, recent weights, a rendered line chart and an energy pie chart. Each
     * callback has to be declared after the ones it calls, so they appear in the reverse of call
     * order. The function is called again for each day, so the locals below start over per day
     * while aggregatedData collects the rows.
     */
    private fun processWeightChartPdfDays(startDate: Date, endDate: Date, aggregatedData: MutableList<DayExportRow>) {
        val appContext = this@ExportThread.activity.appContext
        val unitSystem = appContext.preferences.getUnitSystem(this@ExportThread.activity)
        // Chart values and the goal line are converted to kilograms for metric users and to pounds
        // for anyone else.
        val displayUnit = if (UnitSystem.METRIC == unitSystem) WeightUnit.KILOGRAM else WeightUnit.POUND

        // These locals are written by earlier callbacks in the chain and read by later ones. They
        // only hold values once the matching step has succeeded, which is why most are nullable.
        var lastBodyWeight: BodyWeight? = null
        var weightRefKg = 0.0
        val consumptions = ArrayList<IIdProvider>()
        var dietAssistantEvent: EventDietAssistant? = null
        var weightForGoalLineFrom: Date? = null
        var trainingStats: TrainingStatisticsSummary? = null
        var jobStats: JobActivityStatisticsSummary? = null
        var bodyFatStats: StatisticsSummary? = null
        var lineChartBitmap: Bitmap? = null

        // Last step for a day: builds the DayExportRow from everything gathered, then either
        // starts the next day or prints the WeightChartPdfDocument.
        val energyChartBitmapCallback = object : IDataAccessCallback<Bitmap> {
            override fun onCancelled() {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
            override fun onSuccess(energyChartBitmap: Bitmap) {
                // The energy distribution is only worked out when statistics were loaded;
                // otherwise the row gets null.
                val distribution = if (bodyFatStats == null) null else DistributionCalculator.calculate(
                        bodyFatStats!!.getValue(DaySummaryValueIndices.INDEX_FAT),
                        bodyFatStats!!.getValue(DaySummaryValueIndices.INDEX_CARB),
                        bodyFatStats!!.getValue(DaySummaryValueIndices.INDEX_PROTEIN),
                        bodyFatStats!!.getValue(DaySummaryValueIndices.INDEX_ALCOHOL))
                // The row takes the current day's date and the values gathered by the earlier
                // steps of this day's chain.
                val dayExportRow = DayExportRow(startDate, dietAssistantEvent, lastBodyWeight, trainingStats, jobStats,
                        bodyFatStats, distribution, lineChartBitmap, energyChartBitmap)
                aggregatedData.add(dayExportRow)
                // determine next date
                val c = Calendar.getInstance()
                c.time = startDate
                c.add(Calendar.DATE, 1)
                val nextDate = c.time
                // Same end rule as the other chains: once the next day lies after endDate, all
                // rows go into one PDF.
                if (nextDate.after(endDate)) {
                    val fileName = this@ExportThread.exportSettings.fileName ?: "Export.pdf"
                    val appCtx = this@ExportThread.activity.appContext
                    val doc = WeightChartPdfDocument(this@ExportThread.activity, appCtx, fileName, aggregatedData)
                    printDocument(doc)
                } else {
                    processWeightChartPdfDays(nextDate, endDate, aggregatedData)
                }
            }
            override fun onFailure(ex: IDataAccessError) {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(ex)
            }
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }
        }

        // Gets the rendered weight line chart, keeps it for the row and then asks for the day's
        // energy pie chart bitmap.
        val lineChartBitmapCallback: IDataAccessCallback<Bitmap> = object : IDataAccessCallback<Bitmap> {
            override fun onCancelled() {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
            override fun onSuccess(data: Bitmap) {
                if (this@ExportThread.activity.isFinishing) {
                    this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                // Kept in the shared local so energyChartBitmapCallback can put it into the row.
                lineChartBitmap = data
                loadEnergyChartBitmap(energyChartBitmapCallback, startDate)
            }
            override fun onFailure(ex: IDataAccessError) {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(ex)
            }
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }
        }

        // Turns the loaded weights into chart data with one x slot per calendar day, decides
        // whether to show a goal line and posts the chart to be rendered.
        val weightCallback = object : IDataAccessCallback<List<BodyWeight>?> {
            override fun onCancelled() {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
            override fun onSuccess(result: List<BodyWeight>?) {
                if (this@ExportThread.activity.isFinishing) {
                    this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                // All labels are empty strings, so x-axis labels stay blank while each label still
                // takes one x slot.
                val labels = ArrayList<String>()
                val yValues = ArrayList<Entry>()
                var goalLine: List<LimitLine>? = null
                if (result != null) {
                    // setup ylabels/yvalues
                    var i = 0
                    // previousDate is the date of the last weight added; missing days between two
                    // entries become empty slots.
                    var previousDate: Calendar? = null
                    // Weights on the 1st and 4th give an entry at x 0, then two empty slots for
                    // the 2nd and 3rd (x 1 and 2), then the 4th at x 3.
                    for (bodyWeight in result) {
                        val valueKg = bodyWeight.weightKg
                        // skip negative weight values
                        if (valueKg < 0) {
                            // A negative weight is skipped without moving previousDate, so the gap
                            // after it is filled from the last valid entry.
                            continue
                        }
                        // Entries are assumed to come in ascending date order; an entry on or
                        // before the previous date adds no gap slots.
                        val currentDate = Calendar.getInstance()
                        currentDate.time = bodyWeight.date
                        // previousDate is moved to the following day first, so consecutive days
                        // add no empty slot.
                        if (previousDate != null) {
                            previousDate.add(Calendar.DATE, 1)
                            while (previousDate.before(currentDate)) {
                                labels.add("")
                                previousDate.add(Calendar.DATE, 1)
                                i++
                            }
                        }
                        // Stored weights are in kilograms and are converted to the display unit
                        // before plotting.
                        val value = UnitConverter.convert(valueKg, WeightUnit.KILOGRAM, displayUnit)
                        labels.add("")
                        yValues.add(Entry(value.toFloat(), i))
                        i++
                        previousDate = currentDate
                    }

                }
                // One data set drawn as a 1-pixel line in the weight chart's color, without
                // circles at the points.
                val dataSet = LineDataSet(yValues, " ")
                dataSet.setColors(intArrayOf(WeightChartStyle.LINE_COLOR), this@ExportThread.activity)
                dataSet.lineWidth = 1.0f
                dataSet.setDrawCircles(false)
                val dataSets = ArrayList<ILineDataSet>(1)
                dataSets.add(dataSet)
                // Values are hidden on the line itself; only the curve is drawn.
                val lineData = LineData(labels, dataSets)
                lineData.setDrawValues(false)

                if (result != null) {
                    // A goal line needs plotted data, a diet assistant event that is not INACTIVE
                    // and that has a date, and a positive overlap count from
                    // DateUtil.getNumberOfOverlappingDays for the chart window and the span from
                    // that date to today.
                    if (lineData.yValCount > 0 && weightForGoalLineFrom != null && dietAssistantEvent != null &&
                        DietAssistantRunStates.INACTIVE != dietAssistantEvent!!.runState) {
                        val dietAssUntil = dietAssistantEvent!!.date
                        if (dietAssUntil != null) {
                            val datesNow = DateUtil.removeTime(Date())
                            // Today is taken with its time removed so the overlap is counted in
                            // whole days.
                            if (DateUtil.getNumberOfOverlappingDays(weightForGoalLineFrom!!, startDate, dietAssUntil, datesNow) > 0) {
                                val goalWeight = UnitConverter.convert(
                                        dietAssistantEvent!!.targetWeightKg, WeightUnit.KILOGRAM, displayUnit)
                                // The goal is the diet assistant's target weight converted to the
                                // display unit, drawn as a 1-pixel limit line with a blank label.
                                val targetWeightLimitLine = LimitLine(goalWeight.toFloat(), " ")
                                targetWeightLimitLine.lineWidth = 1.0f
                                goalLine = listOf(targetWeightLimitLine)
                            }
                        }
                    }
                }
                // Rendering moves to the main looper; lineChartBitmapCallback receives the bitmap.
                postLineChartRender(lineChartBitmapCallback, lineData, goalLine)
            }
            override fun onFailure(ex: IDataAccessError) {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(ex)
            }
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }
        }

        // Sets the start of the weight chart window, then loads the weights from that date up to
        // the current day.
        val weightsCallback = object : IDataAccessCallback<List<BodyWeight>?> {
            override fun onCancelled() {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
            override fun onSuccess(result: List<BodyWeight>?) {
                if (this@ExportThread.activity.isFinishing) {
                    this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                // By default the window is the current day and the four days before it.
                val c = Calendar.getInstance()
                c.time = startDate
                c.add(Calendar.DATE, -4) // including the current date => 5
                weightForGoalLineFrom = c.time
                // The date of the last element of the loaded list is used instead when it is
                // earlier, which can widen the window: with a start of the 10th, the window begins
                // on the 6th, but on the 2nd if that last entry is dated the 2nd.
                if (result != null && !result.isEmpty()) {
                    // take the minimum of the calculated from date and the last body weight entry date
                    val lastWeightDate = result[result.size - 1].date
                    if (lastWeightDate.before(weightForGoalLineFrom)) {
                        weightForGoalLineFrom = lastWeightDate
                    }
                }
                // The !! is safe here because weightForGoalLineFrom was set just above.
                this@ExportThread.activity.appContext.dataAccess.getWeightsFromToDates(
                        this@ExportThread.activity, weightCallback, weightForGoalLineFrom!!, startDate)
            }
            override fun onFailure(ex: IDataAccessError) {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(ex)
            }
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }
        }

        // Stores the day's nutrition statistics, later used for the energy distribution, then
        // loads recent weights.
        val summaryCallback = object : IDataAccessCallback<StatisticsSummary?> {
            override fun onCancelled() {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
            override fun onSuccess(result: StatisticsSummary?) {
                if (this@ExportThread.activity.isFinishing) {
                    this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                // A null summary stops the whole export with ERROR and passes an
                // UnknownDataAccessError to the activity.
                if (result == null) {
                    this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    this@ExportThread.activity.handleDataAccessError(UnknownDataAccessError())
                    return
                }
                // The summary goes into bodyFatStats; the distribution in
                // energyChartBitmapCallback reads its fat, carb, protein and alcohol values.
                bodyFatStats = result
                // Asks for weights up to the current day with a count of 30; weightsCallback uses
                // the result to set the chart window's start.
                this@ExportThread.activity.appContext.dataAccess.getWeightsNumberToDate(
                        this@ExportThread.activity, weightsCallback, startDate, 30)
            }
            override fun onFailure(ex: IDataAccessError) {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(ex)
            }
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }
        }

        // Stores job activity statistics, then runs AnalysisEngine over only the consumption
        // entries loaded earlier for this day.
        val jobActivityStatisticsCallback = object : IDataAccessCallback<JobActivityStatisticsSummary?> {
            override fun onCancelled() {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
            override fun onSuccess(result: JobActivityStatisticsSummary?) {
                if (this@ExportThread.activity.isFinishing) {
                    this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                if (result == null) {
                    this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    this@ExportThread.activity.handleDataAccessError(UnknownDataAccessError())
                    return
                }
                // A null result was handled above, so jobStats is only set to a real summary.
                jobStats = result
                // The shared list mixes consumptions with trainings as IIdProvider objects, so
                // only the Consumption instances go to the statistics engine.
                val consumptionsOnly = ArrayList<Consumption>()
                for (obj in consumptions) {
                    if (obj is Consumption) {
                        consumptionsOnly.add(obj)
                    }
                }
                // Statistics cover the single current day and use the points system,
                // fiber-in-carbs and water-from-liquids preferences; the !! throws if either
                // boolean preference is null.
                val engine = AnalysisEngine()
                engine.loadStatistics(this@ExportThread.activity, this@ExportThread.activity.appContext,
                        summaryCallback, appContext.preferences.getWwPointsSystem(this@ExportThread.activity),
                        appContext.preferences.isCarbsIncludeFiber(this@ExportThread.activity)!!,
                        appContext.preferences.isWaterFromLiquidsOnly(this@ExportThread.activity)!!,
                        startDate, startDate, null, null, consumptionsOnly)
            }
            override fun onFailure(ex: IDataAccessError) {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(ex)
            }
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }
        }

        // Stores training statistics, then loads job activity statistics based on the reference
        // weight taken from the latest body weight.
        val trainingStatisticsCallback = object : IDataAccessCallback<TrainingStatisticsSummary?> {
            override fun onCancelled() {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
            override fun onSuccess(result: TrainingStatisticsSummary?) {
                if (this@ExportThread.activity.isFinishing) {
                    this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                if (result == null) {
                    this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    this@ExportThread.activity.handleDataAccessError(UnknownDataAccessError())
                    return
                }
                // trainingStats only gets a non-null summary, since null ends the chain above.
                trainingStats = result
                // weightRefKg was set by bodyWeightCallback earlier in the same day's chain.
                StatisticsLoader.load(this@ExportThread.activity, this@ExportThread.activity.appContext,
                        jobActivityStatisticsCallback, weightRefKg, startDate)
            }
            override fun onFailure(ex: IDataAccessError) {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(ex)
            }
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }
        }

        // Replaces the shared consumption list with the day's consumptions and trainings, then
        // loads consumption statistics for that day.
        val consumptionsCallback = object : IDataAccessCallback<List<IIdProvider>?> {
            override fun onCancelled() {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
            override fun onSuccess(result: List<IIdProvider>?) {
                if (this@ExportThread.activity.isFinishing) {
                    this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                // The list is cleared first, and a null result leaves it empty instead of failing.
                consumptions.clear()
                if (result != null) {
                    consumptions.addAll(result)
                }
                val appCtx = this@ExportThread.activity.appContext
                // The same list is passed on; jobActivityStatisticsCallback later reads it again
                // through the captured local.
                ConsumptionStatisticsLoader.load(this@ExportThread.activity, appCtx, trainingStatisticsCallback, startDate, startDate, null, null, consumptions)
            }
            override fun onFailure(ex: IDataAccessError) {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(ex)
            }
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }
        }

        // Stores the latest body weight for the day, whose kilograms become the reference weight,
        // then loads that day's consumptions and trainings.
        val bodyWeightCallback: IDataAccessCallback<BodyWeight?> = object : IDataAccessCallback<BodyWeight?> {
            override fun onCancelled() {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
            override fun onSuccess(result: BodyWeight?) {
                if (this@ExportThread.activity.isFinishing) {
                    this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                // Without a body weight the day cannot be built, so the export stops with ERROR
                // and an UnknownDataAccessError.
                if (result == null) {
                    this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    this@ExportThread.activity.handleDataAccessError(UnknownDataAccessError())
                    return
                }
                lastBodyWeight = result
                // The reference weight is used for the consumption and training query and for the
                // job activity statistics.
                weightRefKg = result.weightKg
                val appCtx = this@ExportThread.activity.appContext
                // The query covers only the current day and passes the reference weight plus two
                // flags set to true.
                appCtx.dataAccess.getAllConsumptionsAndTrainings(this@ExportThread.activity, appCtx,
                        consumptionsCallback, startDate, startDate, weightRefKg,
                        true, true)
            }
            override fun onFailure(ex: IDataAccessError) {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(ex)
            }
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }
        }

        // First callback in the chain: keeps the diet assistant event for the goal-line check,
        // then loads the body weight for the day.
        val dietAssiEventCallback: IDataAccessCallback<EventDietAssistant> = object : IDataAccessCallback<EventDietAssistant> {
            override fun onSuccess(dietAssiEventResult: EventDietAssistant) {
                if (this@ExportThread.activity.isFinishing) {
                    this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                    this@ExportThread.running = false
                    return
                }
                // Kept so weightCallback can read its run state, date and target weight.
                dietAssistantEvent = dietAssiEventResult
                val appCtx = this@ExportThread.activity.appContext
                BodyWeightLoader.load(this@ExportThread.activity, appCtx.dataAccess, bodyWeightCallback, startDate, false)
            }
            override fun onCancelled() {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
            }
            override fun onFailure(ex: IDataAccessError) {
                this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.ERROR))
                this@ExportThread.running = false
                activity.handleDataAccessError(ex)
            }
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }
        }
        // starts the chain: diet assistant -> body weight -> consumptions -> statistics -> weights -> charts
        DietAssistantLoader.load(this@ExportThread.activity, startDate, dietAssiEventCallback, false)
    }

    /**
     * Sends a PDF adapter to the Android print service under a job name made from the file name.
     * DONE is reported as soon as the job is handed over, not when printing or saving finishes.
     */
    @SuppressLint("WrongConstant")
    private fun printDocument(adapter: PrintDocumentAdapter) {
        // The print service is taken from the activity, so the job belongs to that activity.
        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val fileName = exportSettings.fileName
        // With no file name, the job is named after the app name followed by " Document".
        var ctrlAdapter = fileName ?: (activity.appContext.getAppName(activity, true) + " Document")
        // Underscores become spaces and everything from the first dot on is dropped:
        // "My_Report.v2.pdf" becomes "My Report".
        ctrlAdapter = ctrlAdapter.replace('_', ' ')
        if (ctrlAdapter.contains('.')) {
            ctrlAdapter = ctrlAdapter.split('.').first()
        }
        // Null print attributes leave the page settings to the print dialog.
        printManager.print(ctrlAdapter, adapter, null)
        this@ExportThread.handler.sendMessage(this@ExportThread.handler.obtainMessage(0, ExportState.DONE))
        this@ExportThread.running = false
    }

    /**
     * Chooses the image export by data source; only energy distribution, meal chart and weight
     * trend chart are handled, and a null source throws at the !!.
     */
    private fun dispatchImageExport() {
        when (exportData.source!!) {
            ExportDataSource.EXPORT_ENERGY_DISTRIBUTION -> startEnergyImageExport()
            ExportDataSource.EXPORT_MEAL_CHART -> startMealImageExport()
            ExportDataSource.EXPORT_BODY_WEIGHT_TREND_CHART -> startWeightImageExport()
            else -> reportNotSupported()
        }
    }

    /**
     * Loads the whole range for all meals with the chosen nutrition property, ENERGY by default,
     * and EnergyChartRequestListener handles the result.
     */
    private fun startEnergyImageExport() {
        val property = exportData.nutritionDisplayProperty ?: DisplayProperty.ENERGY
        val startDate = exportData.startDate ?: Date()
        val endDate = exportData.endDate ?: Date(startDate.time)
        val callback = EnergyChartRequestListener(this)
        val loader = AnalysisLoader()
        loader.load(callback, activity, null, null, property, startDate, endDate)
    }

    /**
     * Loads the whole range limited to the selected meal, and MealChartRequestListener handles the
     * result.
     */
    private fun startMealImageExport() {
        val meal = exportData.meal
        val property = exportData.nutritionDisplayProperty ?: DisplayProperty.ENERGY
        val startDate = exportData.startDate ?: Date()
        val endDate = exportData.endDate ?: Date(startDate.time)
        val callback = MealChartRequestListener(this)
        val loader = AnalysisLoader()
        loader.load(callback, activity, null, meal, property, startDate, endDate)
    }

    /**
     * Loads the weight chart for the range and display property, WEIGHT by default, and
     * WeightCallback handles the result.
     */
    private fun startWeightImageExport() {
        val startDate = exportData.startDate ?: Date()
        val endDate = exportData.endDate ?: Date(startDate.time)
        val weightDisplayProperty = exportData.weightDisplayProperty ?: WeightDisplayProperty.WEIGHT
        val callback = WeightCallback(this, weightDisplayProperty)
        val loader = WeightChartLoader()
        loader.load(callback, activity, weightDisplayProperty, startDate, endDate)
    }

    /**
     * Closes a dialog in two independent steps, a fragment transaction removal and then dismiss.
     * Each is guarded so that failing one, for example after the activity state is saved, still
     * lets the other run.
     */
    private fun dismissFragment(dialog: DialogFragment) {
        val ft = activity.supportFragmentManager.beginTransaction()
        try {
            // commit throws IllegalStateException after the activity has saved its state; it is
            // logged, and dismissal is still tried below.
            ft.remove(dialog)
            ft.commit()
        } catch (e2: IllegalStateException) {
            Log.e(TAG, "Exception while dismissing a dialog (1).", e2)
        }
        try {
            dialog.dismiss()
        } catch (e2: Exception) {
            Log.e(TAG, "Exception while dismissing a dialog (2).", e2)
        }

    }

    /**
     * Deletes MediaStore image rows whose DATA column equals the given path and returns true only
     * when at least one row was removed.
     */
    private fun deleteImageFile(imageFile: String): Boolean {
        var deleted = false
        try {
            // The path is passed as a selection argument, not concatenated into the where clause.
            val count = activity.contentResolver.delete(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", arrayOf(imageFile))
            if (count > 0) {
                deleted = true
            }
        } catch (ex1: SecurityException) {
            Log.e(TAG, "Security exception, unable to delete image \"" + imageFile + "\", " + ex1.message)
        } catch (ex1: UnsupportedOperationException) {
            Log.e(TAG, "Unsupported operation, unable to delete image \"" + imageFile + "\", " + ex1.message)
        }
        return deleted
    }

    /**
     * Builds the date text used in chart descriptions; it is empty when no start date is set.
     */
    private fun buildDescription(): String {
        val sb = StringBuilder()
        if (exportData.startDate != null) {
            // A missing end date, or one equal to the start, gives just the start date in the
            // short format with day of week.
            if (exportData.endDate == null || exportData.startDate == exportData.endDate) {
                sb.append(dateFormat.format(exportData.startDate, false))
            } else {
                // For a real range the start date is formatted with a format picked for the
                // range's length, in the device's date order, then the hyphen resource and the
                // full end date are added.
                val calendarTmp = Calendar.getInstance()
                calendarTmp.time = exportData.startDate
                val dateValueFormat = DateFormatUtil.getDateValueFormatForTimeSpanAndStartDate(
                        exportData.startDate, exportData.endDate)
                sb.append(DateFormatUtil.formatDate(dateFormat, dateValueFormat,
                        DateFormatUtil.getDateFormatOrder(this.activity), calendarTmp, false, false))
                sb.append(activity.getString(R.string.refcriteria_date_hyphen))
                sb.append(dateFormat.format(exportData.endDate, false))
            }
        }
        return sb.toString()
    }

    /**
     * Wraps the bitmap callback in a PieCallback and runs a one-day energy analysis for all meals;
     * the rendered bitmap reaches callback through PieCallback.
     */
    private fun loadEnergyChartBitmap(callback: IDataAccessCallback<Bitmap>, date: Date) {
        val pieCallback = PieCallback(this, callback)
        val loader = AnalysisLoader()
        loader.load(pieCallback, this.activity, null, null, DisplayProperty.ENERGY, date, date)
    }

    /**
     * Posts a LineDialogRunnable to the main looper so the line chart is built and rendered on the
     * UI thread instead of this export thread; the bitmap comes back through callback.
     */
    private fun postLineChartRender(callback: IDataAccessCallback<Bitmap>, lineData: LineData, limitLines: List<LimitLine>?) {
        val r = LineDialogRunnable(this, callback, lineData, limitLines)
        Handler(Looper.getMainLooper()).post(r)
    }

    /**
     * Maps the app edition to a file provider authority string; FULL and GOUT have their own, and
     * any other edition gets the world authority.
     */
    private fun getFileProviderAuthority(): String {
        val appContext = activity.appContext
        var authority = when (appContext.edition) {
            CcnfEdition.FULL -> "calories.full.export.file.provider"
            CcnfEdition.GOUT -> "calories.gout.export.file.provider"
            else -> "calories.world.export.file.provider"
        }
        return authority
    }

    /**
     * Turns each consumption into a ConsumptionRow with the same language, points and fiber
     * settings, keeping the input order; an empty list gives an empty result.
     */
    private fun buildConsumptionRows(consumptions: List<Consumption>, lang: String, wwPlan: Long, initialWwPoints: Long,
        wwPointsSystem: WwPointsSystem?, carbsIncludeFiber: Boolean, edition: CcnfEdition?): List<ConsumptionRow> {
        val rows = ArrayList<ConsumptionRow>(consumptions.size)
        for (consumption in consumptions) {
            rows.add(ConsumptionRow.FACTORY.create(consumption, lang, wwPlan, initialWwPoints, wwPointsSystem, carbsIncludeFiber, edition))
        }
        return rows
    }

    /**
     * Turns each training into a TrainingRow for the given body weight and settings, keeping the
     * input order.
     */
    private fun buildTrainingRows(trainings: List<Training>, lang: String, bodyWeightKg: Double, wwInitial: Long,
        carbsIncludeFiber: Boolean): List<TrainingRow> {
        val rows = ArrayList<TrainingRow>(trainings.size)
        for (training in trainings) {
            rows.add(TrainingRow.FACTORY.create(training, lang, bodyWeightKg, wwInitial, carbsIncludeFiber))
        }
        return rows
    }

    /**
     * Reads the preferences and special food ids a one-day consumption load needs and passes them
     * to a JobActivityCallback, which delivers the day's ConsumptionDay list to callback.
     */
    private fun loadConsumptions(date: Date, callback: IDataAccessCallback<List<ConsumptionDay>>) {
        val appContext = this.activity.appContext
        val edition = appContext.edition
        val prefs = appContext.preferences
        // The !! throws if the stored boolean preference is null; the fiber preference below works
        // the same way.
        val considerBasicEnergyNeeds4Activities = prefs.isConsiderBasicEnergyNeeds4Trainings(activity)!!
        val carbsIncludeFiber = prefs.isCarbsIncludeFiber(activity)!!
        // The points system is only read for the FULL edition; other editions pass null.
        val wwPointsSystem = if (CcnfEdition.FULL == edition) prefs.getWwPointsSystem(activity) else null
        val fakeExpressEnergyFoodId = appContext.fakeExpressEnergyFoodId
        val fakeExpressEnergyDeprecatedFoodId = appContext.fakeExpressLegacyEnergyFoodId
        val fakeExpressSportFoodId = appContext.fakeExpressSportId
        // JobActivityCallback holds all of these values so it can build the day's rows once
        // DayConsumptionLoader returns.
        val jobActivityCallbackListener = JobActivityCallback(this, callback, prefs, date, fakeExpressEnergyFoodId, fakeExpressEnergyDeprecatedFoodId,
           wwPointsSystem, carbsIncludeFiber, edition, fakeExpressSportFoodId, considerBasicEnergyNeeds4Activities, appContext)
        // Loads only the given date; the per-day chains call this once per day.
        DayConsumptionLoader.load(this.activity, date, jobActivityCallbackListener)
    }

    /** @see java.lang.Thread.run
     */
    override fun run() {
        // Set first because chart descriptions built later on this path call buildDescription,
        // which needs dateFormat.
        dateFormat = ShortDateWithDayOfWeekFormat(activity)
        // The destination picks the CSV, PDF or image path; the data source then picks the
        // concrete export inside it.
        var type = exportSettings.destination
        // With no destination set, no export runs, no message is sent and running stays true.
        if (type != null) {
            when (type) {
                ExportDestination.PDF -> dispatchPdfExport()
                ExportDestination.IMAGE -> dispatchImageExport()
                ExportDestination.CSV -> dispatchCsvExport()
            }
        }
    }

    companion object {
        /**
         * Log entries use the fully qualified class name as their tag.
         */
        private val TAG = ExportThread::class.java.name
        private val COMPRESS_FORMAT = Bitmap.CompressFormat.PNG
    }
}
