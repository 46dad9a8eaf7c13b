/*
 * Aggregates a group of logged entries into a single export row. Consumptions supply summed
 * amounts and points, and trainings supply summed duration, energy and shown distance. A fat ratio
 * is taken over all entries, and nutrient totals are kept per index. Both factories run the same
 * two passes over the entry list and differ only in where the name and date come from. Nutrient
 * totals use the same sparse table scheme as ExportConsumption, where negative means absent, and
 * equals, hashCode and toString ignore that table.
 */
package export

import app.myday.MacroRatios
import java.util.Date
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.SerializableSparseArray
import org.calnenia.ccnf.common.io.data.FoodValueIndices
import org.calnenia.ccnf.common.io.prefs.Meal

class ExportMeal(val name: String,
                 override val date: Date?,
                 val amount: Double,
                 val wwPoints: Double,
                 val skaldeman: Double,
                 val duration: Int,
                 val energy: Double,
                 val distance: Double) : DatedEntry {

    /**
     * Sparse per-nutrient totals keyed by FoodValueIndices.index; negative values are never
     * stored.
     */
    val values = SerializableSparseArray<Double>(FoodValueIndices.size())

    /**
     * -1.0 signals an absent slot.
     */
    fun getValue(index: FoodValueIndices): Double {
        return values[index.index] ?: -1.0
    }

    fun setValue(index: FoodValueIndices, value: Double) {
        if (value < 0) {
            values.remove(index.index)
        } else {
            values.put(index.index, value)
        }
    }

    override fun getId(): Long = 0

    /**
     * Compares the name, the date and the six numeric totals; doubles use compareTo, so NaN
     * matches NaN. The nutrient table plays no part.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ExportMeal) {
            return false
        }
        val that: ExportMeal = other
        if (this.name != that.name) {
            return false
        }
        if (this.date != null) {
            if (this.date != that.date) {
                return false
            }
        } else {
            if (that.date != null) {
                return false
            }
        }
        if (this.amount.compareTo(that.amount) != 0) {
            return false
        }
        if (this.wwPoints.compareTo(that.wwPoints) != 0) {
            return false
        }
        if (this.skaldeman.compareTo(that.skaldeman) != 0) {
            return false
        }
        if (this.duration != that.duration) {
            return false
        }
        if (this.energy.compareTo(that.energy) != 0) {
            return false
        }
        return this.distance.compareTo(that.distance) == 0
    }

    override fun hashCode(): Int {
        var result: Int = this.name.hashCode()
        result = 31 * result + (if (this.date != null) this.date.hashCode() else 0)
        result = 31 * result + this.amount.hashCode()
        result = 31 * result + this.wwPoints.hashCode()
        result = 31 * result + this.skaldeman.hashCode()
        result = 31 * result + this.duration.hashCode()
        result = 31 * result + this.energy.hashCode()
        result = 31 * result + this.distance.hashCode()
        return result
    }

    override fun toString(): String {
        return ("ExportMeal("
                + "name=" + name
                + ", date=" + date
                + ", amount=" + amount
                + ", wwPoints=" + wwPoints
                + ", skaldeman=" + skaldeman
                + ", duration=" + duration
                + ", energy=" + energy
                + ", distance=" + distance
                + ")")
    }

    companion object FACTORY {

        /**
         * A null list skips both passes and gives an all-zero row with an empty nutrient table;
         * the fat ratio is still asked for with the null list.
         */
        fun createFromConsumptions(name: String,
                                   loggedEntries: List<DatedEntry>?,
                                   date: Date): ExportMeal {
            var amount = 0.0
            var wwPoints = 0.0
            var energy = 0.0
            var duration = 0
            var distance = 0.0

            if (loggedEntries != null) {
                for (loggedEntry in loggedEntries) {
                    // Only ExportConsumption and ExportTraining entries add to the totals; any
                    // other DatedEntry is skipped.
                    if (loggedEntry is ExportConsumption) {
                        amount += loggedEntry.amount
                        wwPoints += loggedEntry.wwPoints
                        continue
                    }
                    if (loggedEntry is ExportTraining) {
                        duration += loggedEntry.duration
                        energy += loggedEntry.energy
                        // Distance counts only when the training shows it and it is positive, e.g.
                        // a shown 3.0 and a hidden 2.0 sum to 3.0.
                        if (loggedEntry.displayTrainingDistance && loggedEntry.distance > 0) {
                            distance += loggedEntry.distance
                        }
                    }
                }
            }
            // The date is passed through DateNoTime here, whereas createFromMeal lets the Meal
            // adjust the date instead.
            val result = ExportMeal(name,
                    DateNoTime(date).toDate(),
                    amount,
                    wwPoints,
                    MacroRatios.loggedEntryFatRatio(loggedEntries),
                    duration,
                    energy,
                    distance)
            if (loggedEntries != null) {
                // For every nutrient index, only positive per-consumption values are summed, so
                // absent (-1.0) and zero entries add nothing; e.g. 12.5, -1.0 and 3.0 give 15.5.
                for (index in FoodValueIndices.entries) {
                    var value = 0.0
                    for (details in loggedEntries) {
                        if (details is ExportConsumption) {
                            val valueExtra = details.getValue(index)
                            if (valueExtra > 0) {
                                value += valueExtra
                            }
                        }
                    }
                    // The total is at least 0.0, so setValue always stores it: a nutrient that no
                    // consumption reports is exported as 0.0, not as absent.
                    result.setValue(index, value)
                }
            }
            return result
        }

        /**
         * Runs the same passes as createFromConsumptions, but the name is the meal's and the date
         * comes from meal.adjustDateForMeal.
         */
        fun createFromMeal(meal: Meal,
                           loggedEntries: List<DatedEntry>?,
                           date: Date): ExportMeal {
            var amount = 0.0
            var wwPoints = 0.0
            var energy = 0.0
            var duration = 0
            var distance = 0.0

            if (loggedEntries != null) {
                for (loggedEntry in loggedEntries) {
                    if (loggedEntry is ExportConsumption) {
                        amount += loggedEntry.amount
                        wwPoints += loggedEntry.wwPoints
                        continue
                    }
                    if (loggedEntry is ExportTraining) {
                        duration += loggedEntry.duration
                        energy += loggedEntry.energy
                        if (loggedEntry.displayTrainingDistance && loggedEntry.distance > 0) {
                            distance += loggedEntry.distance
                        }
                    }
                }
            }
            // The fat ratio is computed by MacroRatios over the whole entry list, not from the
            // summed values.
            val result = ExportMeal(meal.name,
                    meal.adjustDateForMeal(date),
                    amount,
                    wwPoints,
                    MacroRatios.loggedEntryFatRatio(loggedEntries),
                    duration,
                    energy,
                    distance)
            if (loggedEntries != null) {
                for (index in FoodValueIndices.entries) {
                    var value = 0.0
                    for (details in loggedEntries) {
                        if (details is ExportConsumption) {
                            val valueExtra = details.getValue(index)
                            if (valueExtra > 0) {
                                value += valueExtra
                            }
                        }
                    }
                    result.setValue(index, value)
                }
            }
            return result
        }

    }

}
