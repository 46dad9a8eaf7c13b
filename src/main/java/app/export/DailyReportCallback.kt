/*
 * Completes one day of a day-by-day report. When the energy distribution bitmap arrives, it
 * bundles that bitmap with the values read from the Ref holders at that moment into an
 * ExportSummary and appends it to reports. Once the next day lies after endDate, it prints a
 * ReferenceCriteriaReport of all collected summaries. Otherwise it calls
 * ExportThread.collectStatisticsFor for the next day with the same reports list, which continues
 * the chain. Cancellation and failure post ERROR to exportThread.handler and clear
 * exportThread.running.
 */
package app.export

import android.graphics.Bitmap
import app.criteria.print.ReferenceCriteriaReport
import java.util.Calendar
import kotlin.jvm.internal.Ref
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.ccnf.common.gui.export.data.ExportState
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices
import org.calnenia.ccnf.common.io.data.JobActivity
import org.calnenia.ccnf.common.io.data.EventDietAssistant
import org.calnenia.ccnf.common.io.data.JobActivityStatisticsSummary
import org.calnenia.ccnf.common.io.data.StatisticsSummary
import org.calnenia.ccnf.common.io.data.TrainingStatisticsSummary
import app.nutrition.MacroSplit
import export.ExportSummary

class DailyReportCallback(
    private val statisticsSummary: Ref.ObjectRef<StatisticsSummary?>,
    private val reports: MutableList<ExportSummary>,
    private val date: DateNoTime,
    private val dietAssistant: Ref.ObjectRef<EventDietAssistant?>,
    private val bodyWeight: Ref.ObjectRef<BodyWeight?>,
    private val trainingSummary: Ref.ObjectRef<TrainingStatisticsSummary?>,
    private val jobActivitySummary: Ref.ObjectRef<JobActivityStatisticsSummary?>,
    private val bitmap: Ref.ObjectRef<Bitmap?>,
    private val endDate: DateNoTime,
    private val exportThread: ExportThread,
    private val jobActivities: Map<DateNoTime, JobActivity>
) : IDataAccessCallback<Bitmap> {

    override fun onSuccess(energyDistributionChartBitmap: Bitmap) {
        val summary = statisticsSummary.element
        // The macro split is computed only when a statistics summary exists; otherwise the
        // ExportSummary gets a null analysis.
        val analysis = summary?.let {
            MacroSplit.calculateSplit(
                it.getValue(DaySummaryValueIndices.INDEX_FAT),
                it.getValue(DaySummaryValueIndices.INDEX_CARB),
                it.getValue(DaySummaryValueIndices.INDEX_PROTEIN),
                it.getValue(DaySummaryValueIndices.INDEX_ALCOHOL)
            )
        }
        val s = ExportSummary(
            date.toDate(),
            dietAssistant.element,
            bodyWeight.element,
            trainingSummary.element,
            jobActivitySummary.element,
            statisticsSummary.element,
            analysis,
            bitmap.element,
            energyDistributionChartBitmap
        )
        // reports is shared across the whole chain, so each day's callback appends to the same
        // list, one day after another.
        reports.add(s)

        // The next day is computed with Calendar, which rolls over month and year ends, so the
        // last day of a month steps to the first of the next.
        val nextCal = Calendar.getInstance()
        nextCal.time = date.toDate()
        nextCal.add(Calendar.DAY_OF_MONTH, 1)
        val nextDate = DateNoTime(nextCal.time)
        // For example, when date equals endDate the next day lies after it and the report is
        // printed; for an earlier date the chain goes on. An endDate before date also prints at
        // once.
        if (nextDate.after(endDate)) {
            // A null file name falls back to Export.pdf.
            val target = exportThread.exportSettings.fileName ?: "Export.pdf"
            ExportThread.printDocumentFor(
                exportThread,
                ReferenceCriteriaReport(
                    exportThread.activity,
                    exportThread.activity.appContext,
                    target,
                    reports
                )
            )
        } else {
            // reports must be an ArrayList at runtime, since the cast to ArrayList<Any> throws
            // otherwise. The same jobActivities map is passed on unchanged.
            ExportThread.collectStatisticsFor(exportThread, nextDate, endDate, jobActivities, reports as ArrayList<Any>)
        }
    }

    override fun callOnSuccessFromUiThread(): Boolean = false

    override fun onCancelled() {
        exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
        exportThread.running = false
    }

    /**
     * Like onCancelled, but also hands the possibly null error to the activity's data-access error
     * handling.
     */
    override fun onFailure(failure: IDataAccessError?) {
        exportThread.handler.sendMessage(exportThread.handler.obtainMessage(0, ExportState.ERROR))
        exportThread.running = false
        exportThread.activity.handleDataAccessError(failure)
    }
}
