/*
 * Holds one analysis row, either a whole day or one meal, as sparse nutrient values plus energy
 * parts and a reference calculator, all assembled by FACTORY.create from AnalysisDetails. create
 * works out the diet assistant's energy offset and the clamped training energy, and builds the
 * ReferenceCriteriaCalculator from them. It then copies every DaySummaryValueIndices value through
 * putValue, whose filtering decides what getValue later returns.
 */
package export

import android.content.Context
import app.analysis.AnalysisDetails
import app.myday.MacroRatios
import energy2.ReferenceCriteriaCalculator
import energy2.ReferenceCriteriaTable
import java.util.Date
import org.calnenia.android.common.util.SerializableSparseArray
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates
import org.calnenia.ccnf.common.io.data.EventDietAssistant
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.io.prefs.Meal

class DaySummaryEntry(
    override val date: Date?,
    val meal: Meal?,
    val assistantEnergy: Double,
    val wwPoints: Double,
    val wwPointsTarget: Double,
    val skaldemanIndex: Double,
    val duration: Int,
    val trainingEnergy: Double,
    val distance: Double,
    val jobActivityEnergy: Double,
    val basicEnergyNeeds: Double,
    val energyDensityIconResId: Int?,
    val referenceCalculator: ReferenceCriteriaCalculator
) : DatedEntry {
    /**
     * Keyed by each index's index field; a key that is absent reads back as -1.0.
     */
    private val values = SerializableSparseArray<Double>(DaySummaryValueIndices.entries.size)

    /**
     * Every entry reports id 0.
     */
    override fun getId(): Long = 0L

    /**
     * Returns -1.0 for an index that was never stored or was removed, so callers treat it as
     * missing; the exporter then writes it as 0.0.
     */
    fun getValue(index: DaySummaryValueIndices): Double {
        val value = values[index.index]
        return value ?: -1.0
    }

    /**
     * A negative value removes any value stored earlier at that index, so a later negative put
     * clears a stored one.
     */
    fun putValue(index: DaySummaryValueIndices, value: Double) {
        // INDEX_GLYX is never stored
        if (index === DaySummaryValueIndices.INDEX_GLYX) {
            return
        }
        // Store only non-negative values; the alkali/acid value is stored in any case
        if (value >= 0 || index === DaySummaryValueIndices.INDEX_ALKALI_ACID) {
            values.put(index.index, value)
        } else {
            values.remove(index.index)
        }
    }

    companion object FACTORY {
        fun create(
            details: AnalysisDetails,
            context: Context,
            preferences: CcnfPreferences
        ): DaySummaryEntry {
            val skaldemanIndex = MacroRatios.summaryFatRatio(details.daySummary)

            var assistantEnergy = 0.0
            // Null when eventMap is null; otherwise the first event value, cast to
            // EventDietAssistant.
            val dietAssistant = details.eventMap?.values?.first() as EventDietAssistant?
            val referenceCriteriaTable =
                ReferenceCriteriaTable(context, details.weightKg, 0.0, true, preferences)
            val basicEnergyNeeds = referenceCriteriaTable.energy
            // With an assistant that is present and not INACTIVE, the offset is its
            // basicEnergyNeeds minus the table energy, for example 1600 - 1900 = -300. Otherwise
            // the offset stays 0.0.
            if (DietAssistantRunStates.INACTIVE != dietAssistant?.runState && dietAssistant != null) {
                assistantEnergy = dietAssistant.basicEnergyNeeds - basicEnergyNeeds
            }

            // Only training energy is clamped here; job activity energy is passed on unchanged.
            var trainingEnergy = details.trainingSummary.energy
            if (trainingEnergy < 0) {
                trainingEnergy = 0.0
            }

            val referenceCalculator = ReferenceCriteriaCalculator(
                context,
                details.daySummary,
                1,
                details.weightKg,
                trainingEnergy,
                details.jobActivitySummary.energy,
                assistantEnergy,
                preferences
            )
            val system = preferences.getWwPointsSystem(context)
            // The reference points use training plus job activity energy, together with the
            // assistant offset.
            val referencePoints = referenceCalculator.calculator.getWeightWatchersPoints(
                system,
                trainingEnergy + details.jobActivitySummary.energy,
                assistantEnergy
            )

            val daySummaryEntry = DaySummaryEntry(
                details.daySummary.date.toDate(),
                details.meal,
                assistantEnergy,
                details.daySummary.wwPoints,
                referencePoints,
                skaldemanIndex,
                details.trainingSummary.duration,
                trainingEnergy,
                details.trainingSummary.distance,
                details.jobActivitySummary.energy,
                basicEnergyNeeds,
                details.energyDensityIconResId,
                referenceCalculator
            )

            // Every index goes through putValue, so negative values are dropped (except
            // INDEX_ALKALI_ACID) and INDEX_GLYX is skipped.
            for (index in DaySummaryValueIndices.entries) {
                daySummaryEntry.putValue(index, details.daySummary.getValue(index))
            }

            return daySummaryEntry
        }
    }
}
