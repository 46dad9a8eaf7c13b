/*
 * Writes a day's diary as semicolon-separated text. beginExport emits one '#'-prefixed header
 * line, and writeRecord then sends each record to a food, training or mood writer that emits one
 * line. The edition and the preferences fix the column set at construction: purine edition, full
 * edition, fiber counted in carbs, salt versus sodium, carb unit base, purine versus uric acid,
 * and oxalic acid. The header, food and training writers test the same flags in the same order, so
 * each value lands under its heading. Missing values are written as a single space, and every
 * column ends with ';' except the comment column, which ends the line.
 */
package export

import android.content.Context
import android.database.Cursor
import android.net.Uri
import app.dataload.DecimalUtils
import app.nutrition.SaltConverter
import app.nutrition.CarbUnitConverter
import app.nutrition.PurineConverter
import csv.AbstractCsvExporter
import java.util.Locale
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.io.data.AmountType
import org.calnenia.ccnf.common.io.data.FoodValueIndices
import org.calnenia.ccnf.common.io.data.JobActivityRate
import org.calnenia.ccnf.common.io.data.Moods
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences

class MyDayCsvExporter(
		context: Context,
		private val prefs: CcnfPreferences,
		private val edition: CcnfEdition,
		fileUri: Uri
) : AbstractCsvExporter(context, null, fileUri) {
	private val dateFormat = ShortDateWithDayOfWeekFormat(context)
	/**
	 * The edition and preference flags are read once, here, so a preference changed during an
	 * export does not alter the column layout.
	 */
	private val isFullEdition: Boolean = edition == CcnfEdition.FULL
	private val isPurineEdition: Boolean = edition == CcnfEdition.PURINE
	/**
	 * When this is set, the carbs column holds carbohydrates plus fiber, and the separate fiber
	 * column still follows it.
	 */
	private val carbsIncludeFiber: Boolean = prefs.isCarbsIncludeFiber(context)
	private val includeSalt: Boolean = prefs.isSalt(context)
	private val carbUnitBase10: Boolean = prefs.isCarbUnitBase10(context)
	private val includePurine:Boolean = prefs.isPurine(context)
	private val includeOxalicAcid:Boolean = prefs.isOxalicAcidFeatureEnabled(context)
	override fun getExportName(): String = "MyDay"
	override fun writeHeader() = Unit // this does not happen in MyDay format
	override fun beginExport() {
		// The leading '#' marks the header line; mood lines from writeMoodEntry start the same
		// way.
		write("#")

		write(" date")
		write(";")
		write("meal")
		write(";")
		write("name")
		write(";")
		write("brand")
		write(";")
		write("amount / duration")
		write(";")
		write("amount type")
		write(";")
		// Only the purine edition has this extra column after the amount type, labelled purine or
		// uric acid depending on includePurine.
		if (isPurineEdition) {
			if (includePurine) {
				write("purine (mg)")
			}
			else {
				write("uric acid (mg)")
			}
			write(";")
		}
		write("energy (kcal)")
		write(";")
		write("fat (g)")
		write(";")
		write("saturated fatty acids (g)")
		write(";")
		write("mono-unsaturated fatty acids (g)")
		write(";")
		write("poly-unsaturated fatty acids (g)")
		write(";")
		if (!isPurineEdition) {
			write("cholesterol (mg)")
			write(";")
		}
		if (carbsIncludeFiber) {
			write("carbohydrates, incl. fiber (g)")
		} else {
			write("carbohydrates (g)")
		}
		write(";")
		if (!isPurineEdition) {
			write("starch (g)")
			write(";")
		}
		write("sugar (g)")
		write(";")
		write("fructose (g)")
		write(";")
		write("fiber (g)")
		write(";")
		write("protein (g)")
		write(";")
		if (includeSalt) {
			write("salt (g)")
		} else {
			write("sodium (mg)")
		}
		write(";")
		write("water (ml)")
		write(";")
		if (isFullEdition) {
			write("WW points")
			write(";")
		}
		if (!isPurineEdition) {
			write("Skaldeman index")
			write(";")
		}
		if (carbUnitBase10) {
			write("KE")
		} else {
			write("BE")
		}
		write(";")
		write("alcohol (g)")
		write(";")
		if(includeOxalicAcid){
			write("oxalic acid (mg)")
			write(";")
		}
		if (!isPurineEdition) {
			write("potassium (mg)")
			write(";")
			write("calcium (mg)")
			write(";")
			write("magnesium (mg)")
			write(";")
			write("phosphor (mg)")
			write(";")
			write("chlorine (mg)")
			write(";")
			write("iron (mg)")
			write(";")
			write("zinc (mg)")
			write(";")
			write("iodine (micrograms)")
			write(";")
			write("vitamin A (micrograms)")
			write(";")
			write("vitamin D (D3) (micrograms)")
			write(";")
			write("vitamin E (mg)")
			write(";")
		}
		write("folic acid (micrograms)")
		write(";")
		if (!isPurineEdition) {
			write("vitamin B1 (mg)")
			write(";")
			write("vitamin B2 (mg)")
			write(";")
			write("vitamin B3 (mg)")
			write(";")
			write("vitamin B5 (mg)")
			write(";")
			write("vitamin B6 (mg)")
			write(";")
			write("vitamin B12 (micrograms)")
			write(";")
		}
		write("vitamin C (mg)")
		write(";")
		if (!isPurineEdition) {
			write("vitamin K (micrograms)")
			write(";")
		}
		write("distance (km)")
		write(";")
		// The comment column has no trailing ';' and ends the header line.
		writeLine("comment")
	}

	/**
	 * No record is built from a cursor here; this method returns null for every cursor.
	 */
	override fun createProvider(cursor: Cursor): DatedEntry? {
		return null
	}

	override fun writeRecord(provider: IIdProvider) {
		// The provider must be a DatedEntry, or the cast throws ClassCastException.
		writeEntry(provider as DatedEntry)
	}

	/**
	 * Entries of any other DatedEntry type fall through all three checks and produce no output.
	 */
	protected fun writeEntry(entry: DatedEntry) {
		if (entry is ExportJobActivity) {
			writeMoodEntry(entry)
			return
		}

		if (entry is ExportConsumption) {
			writeFoodEntry(entry)
			return
		}

		if (entry is ExportTraining) {
			writeTrainingEntry(entry)
			return
		}
	}

	private fun writeFoodEntry(entry: ExportConsumption) {
		// The column order here must mirror beginExport, and each conditional block below tests
		// the same flag as the matching header column.
		val date = entry.date
		if (date == null) {
			write(" ")
		} else {
			write(dateFormat.format(date,false))
		}
		write(";")
		val mealName = entry.mealName
		if (mealName == null) {
			write(" ")
		} else {
			// sanitize returns a nullable string; on null a single space keeps the field
			// non-empty.
			write(sanitize(mealName) ?: " ")
		}
		write(";")
		write(sanitize(entry.name) ?: " ")
		write(";")
		val brand = entry.brand
		if (brand == null) {
			write(" ")
		} else {
			write(sanitize(brand) ?: " ")
		}
		write(";")
		// The amount is rounded to one decimal, e.g. 152.43 is written as 152.4.
		val amountValue = DecimalUtils.round(entry.amount, 1).toString()
		write(amountValue)
		write(";")
		// Anything other than MILLILITERS is labelled grams.
		if (AmountType.MILLILITERS == entry.amountType) {
			write("ml")
		} else {
			write("g")
		}
		write(";")

		// purine - if purine, is single column
		if (isPurineEdition) {
			if(includePurine) {
				writeNutrientValue(entry, FoodValueIndices.INDEX_PURINE)
			}
			else {
				// convert to uric acid

				val purine = entry.getValue(FoodValueIndices.INDEX_PURINE)

				// Only a positive purine value goes to the converter; zero or negative values are
				// written as 0.0.
				val purineValue = if (purine <= 0.0) 0.0 else PurineConverter.purineToUricAcid(purine)
				write(DecimalUtils.round(purineValue, 1).toString())
				write(";")
			}
		}
		// energy - always
		writeNutrientValue(entry, FoodValueIndices.INDEX_ENERGY)

		// fats - always
		writeNutrientValue(entry, FoodValueIndices.INDEX_FAT)

		writeNutrientValue(entry, FoodValueIndices.INDEX_SFA)
		writeNutrientValue(entry, FoodValueIndices.INDEX_MUFA)
		writeNutrientValue(entry, FoodValueIndices.INDEX_PUFA)
		if (!isPurineEdition) {
			writeNutrientValue(entry, FoodValueIndices.INDEX_CHOLESTEROL)
		}

		// carbs - standalone or with fiber
		if (carbsIncludeFiber) {
			// Both parts are clamped to 0 before they are summed, so carbs 12.34 and fiber -1
			// write 12.3 rather than 11.3.
			val carbsValue = entry.getValue(FoodValueIndices.INDEX_CARB).let {
				if (it < 0) { 0.0} else {it }
				}
			val fiberValue = entry.getValue(FoodValueIndices.INDEX_FIBER).let {
				if (it < 0) { 0.0} else {it }
			}
			val valueTogether = carbsValue + fiberValue
			write(DecimalUtils.round(valueTogether,1).toString())
			write(";")
		} else {
			writeNutrientValue(entry, FoodValueIndices.INDEX_CARB)
		}

		if (!isPurineEdition) {
			writeNutrientValue(entry, FoodValueIndices.INDEX_STARCH)
		}
		writeNutrientValue(entry, FoodValueIndices.INDEX_SUGAR)
		writeNutrientValue(entry, FoodValueIndices.INDEX_FRUCTOSE)
		writeNutrientValue(entry, FoodValueIndices.INDEX_FIBER)
		writeNutrientValue(entry, FoodValueIndices.INDEX_PROTEIN)

		//additional
		if (includeSalt) {
			// Sodium is converted with SaltConverter and divided by 1000 to fit the 'salt (g)'
			// heading, and non-positive values write 0.0. The else branch writes sodium unchanged
			// under 'sodium (mg)'.
			val natriumValue = entry.getValue(FoodValueIndices.INDEX_NATRIUM).let{
				if(it <= 0){
					0.0
				}
				else{
					SaltConverter.sodiumToSalt(it)/1000.0
				}
			}

			write(DecimalUtils.round(natriumValue,1).toString())
			write(";")
		} else {
			writeNutrientValue(entry, FoodValueIndices.INDEX_NATRIUM)
		}

		writeNutrientValue(entry, FoodValueIndices.INDEX_WATER)

		if (isFullEdition) {
			val wwPoints = entry.wwPoints
			// A negative points value is written as '---' rather than clamped, unlike the nutrient
			// columns.
			if (wwPoints < 0.0) {
				write("---")
			} else {
				write(DecimalUtils.round(wwPoints, 1).toString())
			}
			write(";")
		}
		if (!isPurineEdition) {
			val skaldeman = entry.skaldeman
			if (skaldeman < 0.0) {
				write("---")
			} else {
				// The Skaldeman index keeps two decimals, the only column in this line rounded
				// that way.
				write(DecimalUtils.round(skaldeman, 2).toString())
			}
			write(";")
		}
		// The carb unit column always starts from plain carbohydrates, even when the carbs column
		// above includes fiber.
		val carbs = entry.getValue(FoodValueIndices.INDEX_CARB)
		val carbConverted =
				if (carbs <= 0.0) {
					0.0
				} else {
					if(carbUnitBase10){
						CarbUnitConverter.carbsToCarbUnitsBase10(carbs)
					}
					else{
						CarbUnitConverter.carbsToCarbUnitsBase12(carbs)
					}
				}
		write(DecimalUtils.round(carbConverted,1).toString())
		write(";")
		writeNutrientValue(entry, FoodValueIndices.INDEX_ALCOHOL)

		if(includeOxalicAcid){
			writeNutrientValue(entry, FoodValueIndices.INDEX_OXALIC_ACID)
		}

		if (!isPurineEdition) {
			writeNutrientValue(entry, FoodValueIndices.INDEX_POTASSIUM)
			writeNutrientValue(entry, FoodValueIndices.INDEX_CALCIUM)
			writeNutrientValue(entry, FoodValueIndices.INDEX_MAGNESIUM)
			writeNutrientValue(entry, FoodValueIndices.INDEX_PHOSPHOR)
			writeNutrientValue(entry, FoodValueIndices.INDEX_CHLORINE)
			writeNutrientValue(entry, FoodValueIndices.INDEX_IRON)
			writeNutrientValue(entry, FoodValueIndices.INDEX_ZINC)
			writeNutrientValue(entry, FoodValueIndices.INDEX_IODINE)
			writeNutrientValue(entry, FoodValueIndices.INDEX_VITAMIN_A)
			writeNutrientValue(entry, FoodValueIndices.INDEX_VITAMIN_D)
			writeNutrientValue(entry, FoodValueIndices.INDEX_VITAMIN_E)
		}
		writeNutrientValue(entry, FoodValueIndices.INDEX_FOLIC_ACID)
		if (!isPurineEdition) {
			writeNutrientValue(entry, FoodValueIndices.INDEX_VITAMIN_B1)
			writeNutrientValue(entry, FoodValueIndices.INDEX_VITAMIN_B2)
			writeNutrientValue(entry, FoodValueIndices.INDEX_VITAMIN_B3)
			writeNutrientValue(entry, FoodValueIndices.INDEX_VITAMIN_B5)
			writeNutrientValue(entry, FoodValueIndices.INDEX_VITAMIN_B6)
			writeNutrientValue(entry, FoodValueIndices.INDEX_VITAMIN_B12)
		}
		writeNutrientValue(entry, FoodValueIndices.INDEX_VITAMIN_C)
		if (!isPurineEdition) {
			writeNutrientValue(entry, FoodValueIndices.INDEX_VITAMIN_K)
		}
		//kilometers is left blank if we are a food
		write(" ")
		write(";")

		val comment = entry.comment
		if (comment == null) {
			writeLine(" ")
		} else {
			writeLine(sanitize(comment) ?: " ")
		}
	}

	/**
	 * Writes one nutrient column: a negative value is clamped to 0 and the result is rounded to
	 * one decimal, so -1.0 writes 0.0 and 3.14 writes 3.1.
	 */
	private fun writeNutrientValue(entry: ExportConsumption, indices: FoodValueIndices) {
		val value = entry.getValue(indices).let {
			if (it < 0) { 0.0} else {it }
		}
		write(DecimalUtils.round(value,1).toString())
		write(";")
	}

	/**
	 * Emits the same number of columns as a food line. The brand and every nutrient column hold a
	 * space, and the same edition and preference flags decide which placeholders appear.
	 */
	private fun writeTrainingEntry(entry: ExportTraining) {
		val date = entry.date
		if (date == null) {
			write(" ")

		} else {
			write(dateFormat.format( date,false))
		}
		write(";")
		val mealName = entry.mealName
		if (mealName == null) {
			write(" ")
		} else {
			write(sanitize(mealName) ?: " ")
		}
		write(";")
		write(sanitize(entry.name) ?: " ")
		write(";")
		// brand
		write(" ")
		write(";")
		// A negative duration is written as 0, and the unit column is always 'min'.
		val durationValue = if (entry.duration >= 0) {entry.duration} else {0}
		write(durationValue.toString())

		write(";")
		write("min")
		write(";")

		// purine
		if(isPurineEdition){
			// purine = none
			write(" ")
			write(";")
		}

		// burned energy is written as a negative value
		val energyValue = DecimalUtils.round(-(if(entry.energy < 0) {
			0.0
		}
		else {
			entry.energy
		}),1)

		//energy
		write(energyValue.toString())
		write(";")

		//FAT
		write(" ")
		write(";")
		//SFA
		write(" ")
		write(";")
		//MUFA
		write(" ")
		write(";")
		//PUFA
		write(" ")
		write(";")
		if(!isPurineEdition) {
			//CHOLESTEROL
			write(" ")
			write(";")
		}
		//CARBS
		write(" ")
		write(";")
		if(!isPurineEdition) {
			//STARCH
			write(" ")
			write(";")
		}
		//SUGAR
		write(" ")
		write(";")
		//FRUCTOSE
		write(" ")
		write(";")
		//FIBER
		write(" ")
		write(";")
		//PROTEIN
		write(" ")
		write(";")
		//SODIUM/SALT
		write(" ")
		write(";")
		//WATER
		write(" ")
		write(";")
		if(isFullEdition){
			write(" ")//WWPOINT
			write(";")
		}
		if(!isPurineEdition) {
			write(" ")//SKALDEMAN
			write(";")
		}
		write(" ") //BE
		write(";")
		write(" ") //ALCOHOL
		write(";")
		if(includeOxalicAcid){
			write(" ")//OXALIC ACID
			write(";")
		}
		if(!isPurineEdition){
			write(" ")//POTASSIUM
			write(";")
			write(" ")//CALCIUM
			write(";")
			write(" ")//MAGNESIUM
			write(";")
			write(" ")//PHOSPHOR
			write(";")
			write(" ")//CHLORINE
			write(";")
			write(" ")//IRON
			write(";")
			write(" ")//ZINC
			write(";")
			write(" ")//IODINE
			write(";")
			write(" ")//VITAMIN A
			write(";")
			write(" ")//VITAMIN D
			write(";")
			write(" ")//VITAMIN E
			write(";")
		}
		write(" ")//FOLIC ACID
		write(";")
		if(!isPurineEdition){
			write(" ")//VITAMIN B1
			write(";")
			write(" ")//VITAMIN B2
			write(";")
			write(" ")//VITAMIN B3
			write(";")
			write(" ")//VITAMIN B5
			write(";")
			write(" ")//VITAMIN B6
			write(";")
			write(" ")//VITAMIN B12
			write(";")
		}
		write(" ")//VITAMIN C
		write(";")
		if(!isPurineEdition) {
			write(" ")//VITAMIN K
			write(";")
		}
		// Distance appears only for sports flagged to show it, clamped at 0 and rounded to one
		// decimal; otherwise the column holds a space.
		if(entry.displayTrainingDistance){
			val correctedDist = if(entry.distance < 0){
				0.0
			}
			else{
				entry.distance
			}
			write(DecimalUtils.round(correctedDist,1).toString())
		}
		else{
			write(" ")//DISTANCE k
		}

		write(";")

		val comment = entry.comment
		if (comment == null) {
			writeLine(" ")
		} else {
			writeLine(sanitize(comment) ?: " ")
		}
	}

	private fun writeMoodEntry(entry: ExportJobActivity) {
		// Mood lines start with '# ' like the header and carry only the date, job activity, mood
		// and comment, not the full column set.
		write("#")
		write(" ")

		val dateString = entry.dateString
		// A non-empty dateString takes precedence over formatting date.
		if (dateString.isEmpty()) {
			val date = entry.date
			if (date == null) {
				write(" ")
			} else {
				write(dateFormat.format(date,false))
			}
		} else {
			write(sanitize(dateString) ?: " ")
		}
		write(";")
		write(context.getString(R.string.list_consumptions_jobactivity_text))
		write(" ")
		// An unknown rate id falls back to NONE, which the else branch labels with the 'none'
		// string.
		val rate = JobActivityRate.getJobActivityRateForId(entry.jobActivityRateId) ?: JobActivityRate.NONE
		when (rate) {
			JobActivityRate.SITTING -> write(context.getString(R.string.prefs_job_activity_sitting))
			JobActivityRate.STANDING_WALKING -> write(context.getString(R.string.prefs_job_activity_standing_walking))
			JobActivityRate.MANUAL_LABOR -> write(context.getString(R.string.prefs_job_activity_manual_labor))
			JobActivityRate.HARD_MANUAL_LABOR -> write(context.getString(R.string.prefs_job_activity_hard_manual_labor))
			else -> write(context.getString(R.string.prefs_job_activity_none))
		}
		write(";")
		write(context.getString(R.string.list_consumptions_settings_note_mood))
		write(": ")
		val moodString: String = Moods.getMoodForId(entry.moodId).name
		// The mood enum name is lowercased with underscores turned into spaces, so a constant
		// named A_B is written as 'a b'.
		write(moodString.lowercase(Locale.ENGLISH).replace('_', ' '))
		write(";")

		val comment = entry.comment
		if (comment == null) {
			writeLine(" ")
		} else {
			writeLine(sanitize(comment) ?: " ")
		}

	}
}
