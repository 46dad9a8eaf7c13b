/*
 * Turns the loaded body weights into line chart data for the export and hands it on to
 * ExportThread.showLineChartFor. onSuccess converts each non-negative weight from kilograms to the
 * chosen unit and maps it to an entry. For weights in ascending date order, the entry's x index
 * counts days from the first kept weight, with one blank x label for each day without a
 * measurement. A single limit line at the diet assistant's target weight is added when an active
 * diet assistant overlaps the charted period by at least one day. Cancellation and failure post
 * ERROR to exportThread.handler and clear exportThread.running.
 */
package app.export

import app.weightchart.ChartColors
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import java.util.Calendar
import kotlin.jvm.internal.Ref
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.DateUtil
import org.calnenia.ccnf.common.gui.export.data.ExportState
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates
import org.calnenia.ccnf.common.io.data.EventDietAssistant
import org.calnenia.ccnf.common.io.data.WeightUnit
import app.dataload.UnitConverter

class WeightChartCallback(
    private val exportThread: ExportThread,
    private val unit: WeightUnit,
    private val dietAssistantRef: Ref.ObjectRef<EventDietAssistant?>,
    private val weightLoadCallback: WeightLoadCallback,
    private val endDate: DateNoTime,
    private val chartBitmapCallback: ChartBitmapCallback
) : IDataAccessCallback<List<BodyWeight>> {

    /**
     * result may be null; then the chart data is empty and no limit line is added.
     */
    override fun onSuccess(result: List<BodyWeight>?) {
        if (exportThread.activity.isFinishing) {
            exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
            exportThread.running = false
            return
        }
        // values holds one x label per day slot and entries one point per kept weight; after each
        // kept weight, values.size always equals nextIndex.
        val values = mutableListOf<String>()
        val entries = mutableListOf<Entry>()
        var nextIndex = 0
        var previousCal: Calendar? = null
        result?.forEach { w ->
            if (w.weightKg >= 0) {
                val currentCal = Calendar.getInstance()
                currentCal.time = w.date.toDate()
                // Fill gaps between measurements with empty x values, one per day
                if (previousCal != null) {
                    // Example: kept weights on day 1 and day 4 get entry indices 0 and 3, with
                    // blanks for days 2 and 3. Two weights on the same day take consecutive
                    // indices, and a date earlier than the previous one adds no blanks.
                    previousCal!!.add(Calendar.DAY_OF_MONTH, 1)
                    while (previousCal!!.before(currentCal)) {
                        values.add("")
                        previousCal!!.add(Calendar.DAY_OF_MONTH, 1)
                        nextIndex++
                    }
                }
                // previousCal now points to this weight's Calendar, which the next iteration
                // advances in place.
                previousCal = currentCal
                // weightKg is converted from kilograms to unit before plotting.
                val displayedWeight = UnitConverter.convertWeight(w.weightKg, WeightUnit.KILOGRAM, unit)
                values.add("")
                entries.add(Entry(displayedWeight.toFloat(), nextIndex))
                nextIndex++
            }
        }

        // One data set with a blank label, drawn as a primary-colored line of width 1 without
        // point circles; value labels on points are turned off below.
        val dataSet = LineDataSet(entries, " ")
        dataSet.setColors(intArrayOf(ChartColors.PRIMARY), exportThread.activity)
        dataSet.lineWidth = 1f
        dataSet.setDrawCircles(false)
        val dataSets = mutableListOf<ILineDataSet>()
        dataSets.add(dataSet)

        val data = LineData(values, dataSets)
        data.setDrawValues(false)
        var limitLines: List<LimitLine>? = null
        val dietAssistant = dietAssistantRef.element
        // A null diet assistant, or one whose run state is INACTIVE, never gets a target line.
        val targetValid = dietAssistant != null && DietAssistantRunStates.INACTIVE != dietAssistant.runState
        // All four conditions must hold: a non-null result, at least one plotted value, a known
        // start date from weightLoadCallback and a valid target.
        if (result != null && data.yValCount > 0 && weightLoadCallback.getStartDate() != null && targetValid) {
            val dietAssistantStartDate = dietAssistant!!.date
            // Counts the days shared by two ranges: the charted range from the start date to
            // endDate, and the diet assistant's range from its date to a DateNoTime() made with no
            // arguments. Zero or fewer days means no overlap and no line.
            val numberOfDays = DateUtil.getNumberOfOverlappingDays(weightLoadCallback.getStartDate()!!.toDate(), endDate.toDate(), dietAssistantStartDate.toDate(), DateNoTime().toDate())
            if (numberOfDays > 0) {
                // The target weight gets the same kilogram-to-unit conversion as the points, so
                // the line matches their scale.
                val converted = UnitConverter.convertWeight(dietAssistant.targetWeightKg, WeightUnit.KILOGRAM, unit)
                val line = LimitLine(converted.toFloat(), " ")
                line.lineWidth = 1f
                limitLines = listOf(line)
            }
        }

        // limitLines stays null when no target line applies.
        ExportThread.showLineChartFor(exportThread, chartBitmapCallback, data, limitLines)
    }

    override fun callOnSuccessFromUiThread(): Boolean = false

    override fun onCancelled() {
        exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
        exportThread.running = false
    }

    /**
     * Like onCancelled, but also passes the error to the activity's data-access error handling.
     */
    override fun onFailure(error: IDataAccessError) {
        exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
        exportThread.running = false
        exportThread.activity.handleDataAccessError(error)
    }
}
