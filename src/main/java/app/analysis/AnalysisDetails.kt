/*
 * Bundles the inputs of one analysis into a single immutable value: the weight, day, training and
 * job activity summaries, meal settings, optional per-date events and an icon resource id.
 */
package app.analysis

import androidx.annotation.DrawableRes
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.ccnf.common.io.data.DaySummary
import org.calnenia.ccnf.common.io.data.EventDietAssistant
import org.calnenia.ccnf.common.io.data.JobActivityStatisticsSummary
import org.calnenia.ccnf.common.io.data.TrainingStatisticsSummary
import org.calnenia.ccnf.common.io.prefs.Meal
import org.calnenia.ccnf.common.io.prefs.MealConfig

/**
 * meal and eventMap may be null. The DrawableRes annotation is applied to the parameter, field and
 * getter so that lint checks the icon id wherever it is passed or read.
 */
data class AnalysisDetails(
    val numberOfDaysShould: Int,
    val weightKg: Double,
    val daySummary: DaySummary,
    val trainingSummary: TrainingStatisticsSummary,
    val jobActivitySummary: JobActivityStatisticsSummary,
    val meal: Meal?,
    val mealConfig: MealConfig,
    val eventMap: Map<DateNoTime, EventDietAssistant>?,
    @param:DrawableRes @field:DrawableRes @get:DrawableRes val energyDensityIconResId: Int,
)
