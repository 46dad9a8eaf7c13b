/*
 * Records a dated, labelled split of energy into fat, carbohydrate, protein and alcohol
 * percentages for export. The factory copies the four percentages straight from a
 * MacroSplit.Split.
 */
package export

import app.nutrition.MacroSplit
import java.util.Date

class ExportEnergyDistribution(override val date: Date?,
                               val label: String?,
                               val fat: Double,
                               val carbohydrate: Double,
                               val protein: Double,
                               val alcohol: Double) : DatedEntry {

    override fun getId(): Long = 0

    companion object FACTORY {

        /**
         * Date and label come from the caller; none of the split's percentages is converted or
         * rescaled.
         */
        fun create(energyDistribution: MacroSplit.Split,
                   date: Date?,
                   label: String?): ExportEnergyDistribution {
            return ExportEnergyDistribution(
                    date,
                    label,
                    energyDistribution.fatPercent,
                    energyDistribution.carbPercent,
                    energyDistribution.proteinPercent,
                    energyDistribution.alcoholPercent)
        }

    }

}
