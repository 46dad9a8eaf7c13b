/*
 * Writes semicolon-separated analysis rows to a file given by a Uri: a header line from
 * beginExport, then one line per DaySummaryEntry passed to writeRecord. The edition and several
 * preference flags are read once when the exporter is built, and they decide which column pairs
 * appear. beginExport and writeEntry test the same flags in the same order, so a header and its
 * rows have the same number of cells, and a column added to one method needs its partner at the
 * same position in the other. Most numeric cells go through writeNumber, which writes a negative
 * or missing value as 0.0; a few cells use "---" or a single space instead.
 */
package export

import android.content.Context
import android.database.Cursor
import android.net.Uri
import app.dataload.DecimalUtils
import app.myday.MacroRatios
import app.nutrition.SaltConverter
import app.nutrition.CarbUnitConverter
import app.nutrition.PurineConverter
import csv.AbstractCsvExporter
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices.*
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences

/**
 * Records reach this exporter as DaySummaryEntry objects through writeRecord, because
 * createProvider builds none from a cursor.
 */
class AnalysisCsvExporter(
    context: Context,
    private val preferences: CcnfPreferences,
    private val edition: CcnfEdition,
    fileUri: Uri
) : AbstractCsvExporter(context, null, fileUri) {
    /**
     * Built once from the context and used for the date cell of every row.
     */
    private val dateFormat = ShortDateWithDayOfWeekFormat(context)
    /**
     * Only the FULL edition gets the WW points pair. The PURINE edition adds the purine or uric
     * acid pair in front, and drops cholesterol, starch, the Skaldeman pair, the minerals,
     * vitamins A, D, E and K, and the B vitamins.
     */
    private val isFull = CcnfEdition.FULL == edition
    private val isPurine = CcnfEdition.PURINE == edition
    /**
     * These flags are cached for the exporter's lifetime, so header and rows always agree even if
     * preferences change mid-export: includeFiber merges fiber into the carbohydrate cells,
     * useSalt swaps sodium (mg) for salt (g), carbUnitBase10 picks KE over BE, usePurine picks
     * purine over uric acid, and oxalicAcidEnabled adds the oxalic acid pair.
     */
    private val includeFiber = preferences.isCarbsIncludeFiber(context)
    private val useSalt = preferences.isSalt(context)
    private val carbUnitBase10 = preferences.isCarbUnitBase10(context)
    private val usePurine = preferences.isPurine(context)
    private val oxalicAcidEnabled = preferences.isOxalicAcidFeatureEnabled(context)

    /**
     * Every cell ends with its own ";", so the last column of a row must be written with writeLine
     * instead. A missing value, which DaySummaryEntry.getValue returns as -1.0, becomes 0.0 like
     * any other negative value; all other values are rounded to one decimal place by
     * DecimalUtils.round.
     */
    private fun writeNumber(value: Double) {
        val normalizedValue = if (value < 0) 0.0 else value
        val numberString = DecimalUtils.round(normalizedValue, 1).toString()
        write(numberString)
        write(";")
    }

    /**
     * Reads one stored value by its index and writes it as a clamped, rounded cell. Columns with
     * no reference partner, such as starch and fructose, use only this call.
     */
    private fun writeIndexValue(entry: DaySummaryEntry, index: DaySummaryValueIndices) {
        val value = entry.getValue(index)
        writeNumber(value)
    }

    override fun getExportName(): String = "Analysis"

    override fun writeHeader() {
        // The header is written in beginExport
    }

    /**
     * Every header cell is followed by ";" except the last one, which is written by writeLine, so
     * a header line and a row line end the same way. The first cell reads "# date" because "#" and
     * " date" are written back to back.
     */
    override fun beginExport() {
        write("#")
        write(" date")
        write(";")
        write("meal")
        write(";")

        // Whichever pair is chosen here, writeEntry fills it from INDEX_PURINE and
        // reference.purine; in the uric acid case the values are converted first.
        if (isPurine) {
            if (usePurine) {
                write("purine (mg)")
                write(";")
                write("purine ref (mg)")
                write(";")
            } else {
                write("uric acid (mg)")
                write(";")
                write("uric acid ref (mg)")
                write(";")
            }
        }

        write("basic energy needs (kcal)")
        write(";")
        write("job activity (kcal)")
        write(";")
        write("diet assistant (kcal)")
        write(";")
        write("exercises (kcal)")
        write(";")
        write("consumptions (kcal)")
        write(";")
        write("remaining (kcal)")
        write(";")
        write("fat (g)")
        write(";")
        write("fat ref (g)")
        write(";")
        write("saturated fatty acids (g)")
        write(";")
        write("saturated fatty acids ref (g)")
        write(";")
        write("mono-unsaturated fatty acids (g)")
        write(";")
        write("mono-unsaturated fatty acids ref (g)")
        write(";")
        write("poly-unsaturated fatty acids (g)")
        write(";")
        write("poly-unsaturated fatty acids ref (g)")
        write(";")

        if (!isPurine) {
            write("cholesterol (mg)")
            write(";")
            write("cholesterol ref (mg)")
            write(";")
        }

        if (includeFiber) {
            write("carbohydrates, incl. fiber (g)")
            write(";")
            write("carbohydrates, incl. fiber, ref (g)")
        } else {
            write("carbohydrates (g)")
            write(";")
            write("carbohydrates ref (g)")
        }
        // Closes whichever reference cell the branch above wrote. The salt/sodium and KE/BE blocks
        // below follow the same pattern.
        write(";")

        if (!isPurine) {
            write("starch (g)")
            write(";")
        }

        // Starch above and fructose here have no "ref" column, because writeEntry writes a single
        // cell for each of them.
        write("sugar (g)")
        write(";")
        write("sugar ref (g)")
        write(";")
        write("fructose (g)")
        write(";")
        write("fiber (g)")
        write(";")
        write("fiber ref (g)")
        write(";")
        write("protein (g)")
        write(";")
        write("protein ref (g)")
        write(";")

        if (useSalt) {
            write("salt (g)")
            write(";")
            write("salt ref (g)")
        } else {
            write("sodium (mg)")
            write(";")
            write("sodium ref (mg)")
        }
        write(";")

        write("water (ml)")
        write(";")
        write("water ref (ml)")
        write(";")

        if (isFull) {
            write("WW points")
            write(";")
            write("WW points ref")
            write(";")
        }

        if (!isPurine) {
            write("Skaldeman index")
            write(";")
            write("Skaldeman index ref")
            write(";")
        }

        if (carbUnitBase10) {
            write("KE")
            write(";")
            write("KE ref")
        } else {
            write("BE")
            write(";")
            write("BE ref")
        }
        write(";")

        write("alcohol (g)")
        write(";")
        write("alcohol ref (g)")
        write(";")

        if (oxalicAcidEnabled) {
            write("oxalic acid (mg)")
            write(";")
            write("oxalic acid ref (mg)")
            write(";")
        }

        if (!isPurine) {
            write("potassium (mg)")
            write(";")
            write("potassium ref (mg)")
            write(";")

            write("calcium (mg)")
            write(";")
            write("calcium ref (mg)")
            write(";")

            write("magnesium (mg)")
            write(";")
            write("magnesium ref (mg)")
            write(";")

            write("phosphor (mg)")
            write(";")
            write("phosphor ref (mg)")
            write(";")

            write("chlorine (mg)")
            write(";")
            write("chlorine ref (mg)")
            write(";")

            write("iron (mg)")
            write(";")
            write("iron ref (mg)")
            write(";")

            write("zinc (mg)")
            write(";")
            write("zinc ref (mg)")
            write(";")

            write("iodine (micrograms)")
            write(";")
            write("iodine ref (micrograms)")
            write(";")

            write("vitamin A (micrograms)")
            write(";")
            write("vitamin A ref (micrograms)")
            write(";")

            write("vitamin D (D3) (micrograms)")
            write(";")
            write("vitamin D ref (D3) (micrograms)")
            write(";")

            write("vitamin E (mg)")
            write(";")
            write("vitamin E ref (mg)")
            write(";")
        }

        write("folic acid (micrograms)")
        write(";")
        write("folic acid ref (micrograms)")
        write(";")

        if (!isPurine) {
            write("vitamin B1 (mg)")
            write(";")
            write("vitamin B1 ref (mg)")
            write(";")

            write("vitamin B2 (mg)")
            write(";")
            write("vitamin B2 ref (mg)")
            write(";")

            write("vitamin B3 (mg)")
            write(";")
            write("vitamin B3 ref (mg)")
            write(";")

            write("vitamin B5 (mg)")
            write(";")
            write("vitamin B5 ref (mg)")
            write(";")

            write("vitamin B6 (mg)")
            write(";")
            write("vitamin B6 ref (mg)")
            write(";")

            write("vitamin B12 (micrograms)")
            write(";")
            write("vitamin B12 ref (micrograms)")
            write(";")
        }

        write("vitamin C (mg)")
        write(";")
        write("vitamin C ref (mg)")
        write(";")

        if (!isPurine) {
            write("vitamin K (micrograms)")
            write(";")
            write("vitamin K ref (micrograms)")
            write(";")
        }

        // Distance ends the header through writeLine, matching the last cell of writeEntry.
        write("duration (min)")
        write(";")
        writeLine("distance (km)")
    }

    /**
     * Casts the record to DaySummaryEntry; any other IIdProvider causes a ClassCastException.
     */
    override fun writeRecord(provider: IIdProvider) {
        writeEntry(provider as DaySummaryEntry)
    }

    /**
     * Returning null means this exporter builds no record from a database cursor.
     */
    override fun createProvider(cursor: Cursor): DaySummaryEntry? = null

    /**
     * Writes one row in the header's column order. A null date or meal becomes a single space. A
     * null meal also marks a whole-day row, whose energy breakdown is filled in; a meal row shows
     * "---" in every energy cell except consumptions.
     */
    protected fun writeEntry(entry: DaySummaryEntry) {
        if (entry.date == null) {
            write(" ")
        } else {
            write(dateFormat.format(entry.date, false))
        }
        write(";")

        if (entry.meal == null) {
            write(" ")
        } else {
            // If sanitize yields null, the cell falls back to a space, just as for a null meal.
            write(sanitize(entry.meal.toString()) ?: " ")
        }
        write(";")

        // Every "ref" column below reads from this calculator, which DaySummaryEntry.create built
        // for the entry.
        val reference = entry.referenceCalculator.calculator
        if (isPurine) {
            if (usePurine) {
                writeIndexValue(entry, INDEX_PURINE)
                writeNumber(reference.purine)
            } else {
                // A missing or non-positive purine value gives 0.0 without conversion, both for
                // the entry and for its reference.
                var v = entry.getValue(INDEX_PURINE)
                writeNumber(if (v <= 0.0) 0.0 else PurineConverter.purineToUricAcid(v))
                v = reference.purine
                writeNumber(if (v <= 0.0) 0.0 else PurineConverter.purineToUricAcid(v))
            }
        }

        // Consumed energy is clamped to 0.0, so a missing value of -1.0 shows as 0.0 in both row
        // kinds.
        var energy = entry.getValue(INDEX_ENERGY)
        if (energy < 0.0) {
            energy = 0.0
        }

        if (entry.meal == null) {
            var bmr = entry.basicEnergyNeeds
            if (bmr < 0.0) {
                bmr = 0.0
            }

            var jobEnergy = entry.jobActivityEnergy
            if (jobEnergy < 0.0) {
                jobEnergy = 0.0
            }

            var trainingEnergy = entry.trainingEnergy
            if (trainingEnergy < 0.0) {
                trainingEnergy = 0.0
            }

            // assistantEnergy is not clamped. It is the diet assistant's needs minus the table
            // energy, so it can be negative and then lowers the remaining value.
            val aee = entry.assistantEnergy
            write(DecimalUtils.round(bmr, 1).toString())
            write(";")
            write(DecimalUtils.round(jobEnergy, 1).toString())
            write(";")
            write(DecimalUtils.round(aee, 1).toString())
            write(";")
            write(DecimalUtils.round(trainingEnergy, 1).toString())
            write(";")
            write(DecimalUtils.round(energy, 1).toString())
            write(";")
            // Remaining is the needs plus the activity energies minus consumption. For example,
            // bmr 1800, job 300, training 250, assistant -200 and energy 2000 give 150.0. It is
            // not clamped and turns negative when consumption exceeds the sum.
            write(DecimalUtils.round(bmr + jobEnergy + trainingEnergy + aee - energy, 1).toString())
            write(";")
        } else {
            // Meal rows leave the four breakdown cells and the remaining cell as "---", and show
            // only the consumed energy.
            write("---")
            write(";")
            write("---")
            write(";")
            write("---")
            write(";")
            write("---")
            write(";")
            write(DecimalUtils.round(energy, 1).toString())
            write(";")
            write("---")
            write(";")
        }

        writeIndexValue(entry, INDEX_FAT)
        writeNumber(reference.fat)

        writeIndexValue(entry, INDEX_SFA)
        writeNumber(reference.saturatedFat)

        writeIndexValue(entry, INDEX_MUFA)
        writeNumber(reference.monounsaturatedFat)

        writeIndexValue(entry, INDEX_PUFA)
        writeNumber(reference.polyunsaturatedFat)

        if (!isPurine) {
            writeIndexValue(entry, INDEX_CHOLESTEROL)
            writeNumber(reference.cholesterol)
        }

        // Each part is clamped before the two are added, so a missing fiber value of -1.0 adds
        // nothing. Carb 50 with fiber -1 gives 50.0, and carb 50 with fiber 8 gives 58.0. The
        // reference cell sums reference.carb and reference.fiber the same way.
        var v: Double
        if (includeFiber) {
            v = entry.getValue(INDEX_CARB)
            if (v < 0.0) {
                v = 0.0
            }
            val fiber = entry.getValue(INDEX_FIBER)
            v += if (fiber < 0.0) 0.0 else fiber
            write(DecimalUtils.round(v, 1).toString())
            write(";")

            v = reference.carb
            if (v < 0.0) {
                v = 0.0
            }
            val fiberReference = reference.fiber
            v += if (fiberReference < 0.0) 0.0 else fiberReference
            write(DecimalUtils.round(v, 1).toString())
            write(";")
        } else {
            writeIndexValue(entry, INDEX_CARB)
            writeNumber(reference.carb)
        }

        if (!isPurine) {
            writeIndexValue(entry, INDEX_STARCH)
        }

        writeIndexValue(entry, INDEX_SUGAR)
        writeNumber(reference.sugar)

        writeIndexValue(entry, INDEX_FRUCTOSE)

        // The fiber pair is still written on its own, even when includeFiber has already added
        // fiber into the carbohydrate cells.
        writeIndexValue(entry, INDEX_FIBER)
        writeNumber(reference.fiber)

        writeIndexValue(entry, INDEX_PROTEIN)
        writeNumber(reference.protein)

        // Salt cells convert the stored sodium with SaltConverter and divide by 1000 to match the
        // gram unit in the header. A missing or non-positive value gives 0.0 without conversion.
        if (useSalt) {
            v = entry.getValue(INDEX_NATRIUM)
            write(
                DecimalUtils.round(
                    if (v <= 0.0) 0.0 else SaltConverter.sodiumToSalt(v) / 1000.0,
                    1
                ).toString()
            )
            write(";")

            v = reference.sodium
            write(
                DecimalUtils.round(
                    if (v <= 0.0) 0.0 else SaltConverter.sodiumToSalt(v) / 1000.0,
                    1
                ).toString()
            )
            write(";")
        } else {
            writeIndexValue(entry, INDEX_NATRIUM)
            writeNumber(reference.sodium)
        }

        writeIndexValue(entry, INDEX_WATER)
        writeNumber(reference.water)

        // A negative points value is written as "---" and not as 0.0. The reference points come
        // from wwPointsTarget.
        if (isFull) {
            v = entry.wwPoints
            if (v < 0.0) {
                write("---")
            } else {
                write(DecimalUtils.round(v, 1).toString())
            }
            write(";")
            writeNumber(entry.wwPointsTarget)
        }

        // A negative value becomes "---", and other values are rounded to two decimals, unlike the
        // other numeric cells. The reference cell is MacroRatios.getUpperLimit(), which is the
        // same for every row.
        if (!isPurine) {
            v = entry.skaldemanIndex
            if (v < 0.0) {
                write("---")
            } else {
                write(DecimalUtils.round(v, 2).toString())
            }
            write(";")
            write(DecimalUtils.round(MacroRatios.getUpperLimit(), 2).toString())
            write(";")
        }

        // Carb units come from the plain carbohydrate value even when includeFiber is on, so fiber
        // is not counted here. carbUnitBase10 picks the converter, and a non-positive value gives
        // 0.0.
        v = entry.getValue(INDEX_CARB)
        write(
            DecimalUtils.round(
                if (v <= 0.0) 0.0 else if (carbUnitBase10) CarbUnitConverter.carbsToCarbUnitsBase10(v) else CarbUnitConverter.carbsToCarbUnitsBase12(v),
                1
            ).toString()
        )
        write(";")

        // The reference portion follows the same flag, so it matches the KE or BE header.
        if (carbUnitBase10) {
            writeNumber(reference.carbTenthPortion)
        } else {
            writeNumber(reference.carbPortion)
        }

        writeIndexValue(entry, INDEX_ALCOHOL)
        writeNumber(reference.alcohol)

        if (oxalicAcidEnabled) {
            writeIndexValue(entry, INDEX_OXALIC_ACID)
            writeNumber(reference.oxalicAcid)
        }

        if (!isPurine) {
            writeIndexValue(entry, INDEX_POTASSIUM)
            writeNumber(reference.potassium)

            writeIndexValue(entry, INDEX_CALCIUM)
            writeNumber(reference.calcium)

            writeIndexValue(entry, INDEX_MAGNESIUM)
            writeNumber(reference.magnesium)

            writeIndexValue(entry, INDEX_PHOSPHOR)
            writeNumber(reference.phosphorus)

            writeIndexValue(entry, INDEX_CHLORINE)
            writeNumber(reference.chlorine)

            writeIndexValue(entry, INDEX_IRON)
            writeNumber(reference.iron)

            writeIndexValue(entry, INDEX_ZINC)
            writeNumber(reference.zinc)

            writeIndexValue(entry, INDEX_IODINE)
            writeNumber(reference.iodine)

            writeIndexValue(entry, INDEX_VITAMIN_A)
            writeNumber(reference.vitaminA)

            writeIndexValue(entry, INDEX_VITAMIN_D)
            writeNumber(reference.vitaminD)

            writeIndexValue(entry, INDEX_VITAMIN_E)
            writeNumber(reference.vitaminE)
        }

        // Folic acid and vitamin C are written in every edition, between the edition-dependent
        // vitamin blocks.
        writeIndexValue(entry, INDEX_FOLIC_ACID)
        writeNumber(reference.folicAcid)

        if (!isPurine) {
            writeIndexValue(entry, INDEX_VITAMIN_B1)
            writeNumber(reference.vitaminB1)

            writeIndexValue(entry, INDEX_VITAMIN_B2)
            writeNumber(reference.vitaminB2)

            writeIndexValue(entry, INDEX_VITAMIN_B3)
            writeNumber(reference.vitaminB3)

            writeIndexValue(entry, INDEX_VITAMIN_B5)
            writeNumber(reference.vitaminB5)

            writeIndexValue(entry, INDEX_VITAMIN_B6)
            writeNumber(reference.vitaminB6)

            writeIndexValue(entry, INDEX_VITAMIN_B12)
            writeNumber(reference.vitaminB12)
        }

        writeIndexValue(entry, INDEX_VITAMIN_C)
        writeNumber(reference.vitaminC)

        if (!isPurine) {
            writeIndexValue(entry, INDEX_VITAMIN_K)
            writeNumber(reference.vitaminK)
        }

        // Duration is an Int: after clamping to 0 it is written as a whole number, with no
        // rounding.
        var duration = entry.duration
        if (duration < 0) {
            duration = 0
        }
        write(duration.toString())
        write(";")

        // Distance closes the row through writeLine, so the row ends with no trailing ";".
        var distance = entry.distance
        if (distance < 0.0) {
            distance = 0.0
        }
        writeLine(DecimalUtils.round(distance, 1).toString())
    }
}
