/*
 * Builds a flat, export-only snapshot of one training entry. FACTORY.create reads a Training and
 * its sport, falls back to defaults when the sport is missing, gets the burned energy from
 * TrainingEnergyCalculator and copies the remaining fields. The resulting objects are plain
 * values, compared and hashed by all their fields, and the CSV exporter consumes them as
 * DatedEntry records.
 */
package export

import app.dataload.TrainingEnergyCalculator
import java.util.Date
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus
import org.calnenia.ccnf.common.io.data.Sport
import org.calnenia.ccnf.common.io.data.Training

/**
 * Reduced Training
 */
internal class ExportTraining(
        val name: String,
        override val date: Date?,
        var mealName: String?,
        val sportId: Long,
        val duration: Int,
        val energy: Double,
        val distance: Double,
        val comment: String?,
        private val categoryId: Long,
        val secServerStatus: SecondaryServerStatus,
        val displayTrainingDistance: Boolean
) : DatedEntry {
    /**
     * Every instance reports id 0, so the id cannot tell two trainings apart; equals and hashCode
     * compare the field values instead.
     */
    override fun getId(): Long = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ExportTraining) return false
        if (name != other.name) return false
        if (date != other.date) return false
        if (mealName != other.mealName) return false
        if (sportId != other.sportId) return false
        if (duration != other.duration) return false
        // Doubles are compared with compareTo rather than ==, so NaN equals NaN and 0.0 differs
        // from -0.0, which agrees with the Double.hashCode values used in hashCode.
        if (energy.compareTo(other.energy) != 0) return false
        if (distance.compareTo(other.distance) != 0) return false
        if (comment != other.comment) return false
        if (categoryId != other.categoryId) return false
        if (secServerStatus != other.secServerStatus) return false
        if (displayTrainingDistance != other.displayTrainingDistance) return false
        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + (date?.hashCode() ?: 0)
        result = 31 * result + (mealName?.hashCode() ?: 0)
        result = 31 * result + sportId.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + energy.hashCode()
        result = 31 * result + distance.hashCode()
        result = 31 * result + (comment?.hashCode() ?: 0)
        result = 31 * result + categoryId.hashCode()
        result = 31 * result + secServerStatus.hashCode()
        result = 31 * result + displayTrainingDistance.hashCode()
        return result
    }

    override fun toString(): String {
        return "ExportTraining(name=$name, date=$date, mealName=$mealName, sportId=$sportId, duration=$duration, energy=$energy, distance=$distance, comment=$comment, categoryId=$categoryId, secServerStatus=$secServerStatus, displayTrainingDistance=$displayTrainingDistance)"
    }

    companion object FACTORY {
        internal const val VIEW_TYPE = 8

        /**
         * bodyWeight and useRefinedEstimate are passed straight to the energy calculation, while
         * currentSportId affects only the exported duration.
         */
        fun create(training: Training, mealName: String?, bodyWeight: Double, currentSportId:Long, useRefinedEstimate:Boolean): ExportTraining =
                training.sport.let { sport ->
                    val sportId = sport?.id ?: -1
                    // Without a sport the entry still exports, with an empty name, sportId and
                    // categoryId of -1, no distance display and 0.0 kcal.
                    val name = sport?.name ?: ""
                    val categoryId = sport?.categoryId ?: -1
                    val displayTrainingDistance = sport?.isDisplayTrainingDistance ?: false
                    // Energy is computed from the training's original duration, even when the
                    // exported duration below is forced to 0.
                    val kcal = sport?.let {
                        TrainingEnergyCalculator.calculateSportKcal(
                                sport,
                                training.duration,
                                bodyWeight,useRefinedEstimate)
                    }
                            ?: 0.0

                    // duration becomes 0 only when the training's sportId equals a positive
                    // currentSportId, so a currentSportId of 0 or -1 never zeroes it.
                    // secondaryServerStatus must be non-null, or the !! throws
                    // NullPointerException.
                    ExportTraining(
                            name = name,
                            date = training.date.toDate(),
                            mealName = mealName,
                            sportId = sportId,
                            duration = if (training.sportId == currentSportId && currentSportId > 0) 0 else training.duration,
                            energy = kcal,
                            distance = training.distance,
                            comment = training.comment,
                            categoryId = categoryId,
                            secServerStatus = training.secondaryServerStatus!!,
                            displayTrainingDistance = displayTrainingDistance
                    )
                }
    }
}
