/*
 * Bundles the optional parts of a summary as one dated export entry: a diet assistant event, a
 * body weight, training, job activity and general statistics, an energy split and an optional
 * bitmap.
 */
package export

import android.graphics.Bitmap
import app.nutrition.MacroSplit
import java.util.Date
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.data.EventDietAssistant
import org.calnenia.ccnf.common.io.data.JobActivityStatisticsSummary
import org.calnenia.ccnf.common.io.data.StatisticsSummary
import org.calnenia.ccnf.common.io.data.TrainingStatisticsSummary

/**
 * Only energyDistributionChartBitmap is non-null; every other part may be absent.
 */
class ExportSummary(override val date: Date?,
                    val dietAssistant: EventDietAssistant?,
                    val bodyWeight: BodyWeight?,
                    val trainingSummary: TrainingStatisticsSummary?,
                    val jobActivitySummary: JobActivityStatisticsSummary?,
                    val statisticsSummary: StatisticsSummary?,
                    val energyDistribution: MacroSplit.Split?,
                    val bitmap: Bitmap?,
                    val energyDistributionChartBitmap: Bitmap) : DatedEntry {

    override fun getId(): Long = 0

}
