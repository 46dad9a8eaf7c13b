/*
 * Lays out and draws a printable PDF report of daily reference criteria, one block of pages per
 * day summary. countPages walks each ExportSummary and derives energy targets, nutrient targets,
 * weights and body metrics from it. It turns them into typed PageContentLine rows whose heights
 * stack the vertical position on a PageContent, or move it back up when negative. drawPage
 * measures every row on one page to size its columns, then paints each row type at fixed column
 * positions. The pages list links the two, so countPages must run before drawPage, and onStart
 * must fill bitmapCache before any state icon can appear.
 */
package app.criteria.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.print.PrintAttributes
import app.dataload.DecimalUtils
import app.dataload.UnitConverter
import app.nutrition.PurineConverter
import app.print.PageContent
import app.print.PageContentLine
import app.print.PdfPrintAdapter
import soldanix.BodyMetrics
import energy2.ReferenceCriteriaCalculator
import energy2.ReferenceCriteriaTable
import export.EnergyBarData
import export.ExportBitmap
import export.ExportSummary
import export.PurineBarRawData
import export.SingleNutritionValues
import java.util.Date
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.DaySummary
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates
import org.calnenia.ccnf.common.io.data.FoodValueIndices
import org.calnenia.ccnf.common.io.data.VolumeUnit
import org.calnenia.ccnf.common.io.data.WeightUnit
import org.calnenia.ccnf.common.io.prefs.EnergyUnit
import org.calnenia.ccnf.common.io.prefs.UnitSystem
import org.calnenia.ccnf.common.logic.analysis.ReferenceCriteriaState
import org.calnenia.ccnf.common.logic.weight.BmiStates
import org.calnenia.ccnf.common.logic.weight.BodyFatStates
import org.calnenia.ccnf.common.logic.weight.WaistToHeightRatioStates
import org.calnenia.ccnf.common.logic.weight.WaistToHipRatioStates

/**
 * Prints reference criteria items. Allows items with different dates, inserting a
 * page-break between consecutive items and printing the date at the top of the page.
 */
class ReferenceCriteriaReport(
    context: Context,
    private val appContext: ICcnfAppContext,
    private val fileName: String,
    private val items: List<ExportSummary>,
) : PdfPrintAdapter(context) {

    /**
     * True only for the PURINE edition. In countPages it chooses the purine table over the energy
     * and macronutrient table. In drawPage it enables the yellow overflow color of the purine bar.
     * It is fixed at construction, so the edition is read once per report.
     */
    private val purineMode: Boolean = CcnfEdition.PURINE === appContext.edition
    /**
     * Holds decoded state icons keyed by drawable resource id. onStart fills it from every
     * ReferenceCriteriaState, drawPage reads it for the icon column of nutrient rows, and onFinish
     * empties it. A row whose id is missing from the map is printed without an icon and does not
     * fail.
     */
    private val bitmapCache: MutableMap<Int, Bitmap> = mutableMapOf()

    /** Data class for energy distribution row */
    private data class EnergyDistributionValue(val text: String, val value: String)

    /** Data class for metrics row with colored box */
    private data class MetricsValue(val text: String, val value: String, val unit: String, val state: Any?)

    /** Data class for weight row (left-aligned text + right-aligned value) */
    private data class WeightValue(val text: String, val value: String)

    /** Marker for empty spacer rows that contribute only vertical space */
    private class SpacerMarker

    /**
     * The print job title is the file name passed in, unchanged.
     */
    override val title: String
        get() = fileName

    /**
     * Builds a row for the energy distribution column by formatting the share with
     * DecimalUtils.formatClamped at precision 1 and appending " %". The row is one standard row
     * tall (paragraphSpacing + sectionGap), the same as the other table rows, and the five-row
     * rewinds in countPages assume that height.
     */
    private fun createPercentRow(text: String, percent: Double): PageContentLine {
        val value = DecimalUtils.formatClamped(percent, 1, false) + " %"
        return PageContentLine(
            EnergyDistributionValue(text, value),
            paragraphSpacing + sectionGap,
        )
    }

    /**
     * Builds a "consumption of target" row for a volume. It has the same columns as
     * createRangeRow, but the units come from the unit system instead of the weight unit list.
     */
    private fun createVolumeRow(
        indentation: Int,
        text: String,
        value1: Double,
        value2: Double,
        volumeUnit: VolumeUnit,
        unitSystem: UnitSystem,
        id: Int?,
    ): PageContentLine {
        // The preferred target unit follows the unit system: litres for metric, imperial or US
        // fluid ounces otherwise. The when needs one branch per UnitSystem constant, so adding a
        // constant requires a branch here.
        val convertToUnit = when (unitSystem) {
            UnitSystem.METRIC -> VolumeUnit.LITER
            UnitSystem.IMPERIAL -> VolumeUnit.IM_FLUID_OUNCE
            UnitSystem.US -> VolumeUnit.US_FLUID_OUNCE
        }
        // The display unit is picked from value2, the target, and both values are converted into
        // that same unit, so consumption and target in one row stay comparable. Both callers pass
        // volumes in MILLILITER.
        val unit = UnitConverter.pickVolumeUnit(value2, volumeUnit, convertToUnit)
        val value1Converted = UnitConverter.convertVolume(value1, volumeUnit, unit)
        // Consumption goes through formatClamped and the target through plain format, the same
        // split that createRangeRow uses.
        val value1Text = DecimalUtils.formatClamped(value1Converted, 1, false)
        val value2Converted = UnitConverter.convertVolume(value2, volumeUnit, unit)
        val value2Text = DecimalUtils.format(value2Converted, 1, false)
        val unitText = unit.toString()
        return PageContentLine(
            SingleNutritionValues(
                indentation,
                text,
                value1Text,
                context.getString(R.string.refcriteria_middle_of),
                value2Text,
                unitText,
                id,
            ),
            paragraphSpacing + sectionGap,
        )
    }

    /**
     * Weights arrive in kilograms and are converted into weightUnit, which countPages sets to
     * kilograms for metric and pounds otherwise.
     */
    private fun createWeightRow(text: String, value: Double, weightUnit: WeightUnit): PageContentLine {
        val convertedValue = UnitConverter.convertWeight(value, WeightUnit.KILOGRAM, weightUnit)

        // The zero test is on the raw kilogram value, so only exactly 0.0 prints "---". countPages
        // passes 0.0 for target and remaining weight whenever there is no regular active assistant
        // or its target is not positive.
        val valText = if (value == 0.0) {
            "---"
        } else {
            DecimalUtils.format(convertedValue, 1, false) + " " + weightUnit
        }
        return PageContentLine(
            WeightValue(text, valText),
            paragraphSpacing + sectionGap,
        )
    }

    /**
     * Builds a "remaining" row that fills only the second value and unit columns, with value2
     * minus value1 as its number. Example without conversion: target 500 and consumption 200 give
     * 300, printed with a leading "<" when roundPositiveNumbers is set. Consumption 600 gives
     * −100, printed as the minus text followed by 100.
     */
    private fun createDifferenceRow(
        indentation: Int,
        text: String,
        value1: Double,
        value2: Double,
        weightUnitMetric: WeightUnit,
        convert: Boolean,
        unitSystem: UnitSystem,
        roundPositiveNumbers: Boolean,
        id: Int?,
    ): PageContentLine {
        // With convert set, the unit is picked from value2 among the units
        // getWeightUnitsForNutrient returns for the unit system. Otherwise the nutrient's metric
        // default is kept.
        val weightUnit = if (convert) {
            UnitConverter.pickWeightUnit(
                value2,
                weightUnitMetric,
                *WeightUnit.getWeightUnitsForNutrient(unitSystem),
            )
        } else {
            weightUnitMetric
        }
        val difference = value2 - value1
        val differenceInOverrideUnit = UnitConverter.convertWeight(difference, weightUnitMetric, weightUnit)
        val text2: String
        // The sign is split off and printed with the localized minus string instead of a numeric
        // minus, the same way formatSignedEnergy does it.
        if (differenceInOverrideUnit < 0) {
            text2 = context.getString(R.string.refcriteria_minus) +
                DecimalUtils.format(-differenceInOverrideUnit, 1, false)
        } else {
            text2 = DecimalUtils.format(differenceInOverrideUnit, 1, false)
        }
        // The "<" test reads the unconverted difference. Differences below 0.5 in the metric unit,
        // including every negative one, never get the prefix, whatever display unit was chosen.
        val value: String =
            if (roundPositiveNumbers && difference >= 0.5) "<$text2" else text2
        val unitText: String? = weightUnit.toString()
        return PageContentLine(
            SingleNutritionValues(indentation, text, null, null, value, unitText, id),
            paragraphSpacing + sectionGap,
        )
    }

    /**
     * Builds a "consumption of target" row with value1 in the first value column, the "middle of"
     * text as divider, and value2 in the second value column, followed by the unit and an optional
     * state icon. Example: 10 consumed against a target of 20 with roundUpperValue set prints the
     * formatted 10, the divider, then "<" before the formatted 20.
     */
    private fun createRangeRow(
        indentation: Int,
        text: String,
        value1: Double,
        value2: Double,
        weightUnitMetric: WeightUnit,
        convert: Boolean,
        unitSystem: UnitSystem,
        roundUpperValue: Boolean,
        id: Int?,
    ): PageContentLine {
        // The target value2 drives unit selection, so both numbers share one unit even when
        // consumption is far smaller.
        val weightUnit = if (convert) {
            UnitConverter.pickWeightUnit(
                value2,
                weightUnitMetric,
                *WeightUnit.getWeightUnitsForNutrient(unitSystem),
            )
        } else {
            weightUnitMetric
        }
        var value1Text = UnitConverter.convertWeight(value1, weightUnitMetric, weightUnit)
        // Consumption uses formatClamped and the target plain format, as in createVolumeRow.
        val text1 = DecimalUtils.formatClamped(value1Text, 1, false)
        var value2Text = UnitConverter.convertWeight(value2, weightUnitMetric, weightUnit)
        val text2 = DecimalUtils.format(value2Text, 1, false)
        val text3 = if (roundUpperValue) "<$text2" else text2
        val unitText = weightUnit.toString()
        return PageContentLine(
            SingleNutritionValues(
                indentation,
                text,
                text1,
                context.getString(R.string.refcriteria_middle_of),
                text3,
                unitText,
                id,
            ),
            paragraphSpacing + sectionGap,
        )
    }

    /**
     * Builds a row with only the label, a single value and its unit, leaving divider, second value
     * and icon empty. With no target available, the display unit is picked from the value itself.
     * Only the fructose row of the purine table uses it.
     */
    private fun createSingleValueRow(
        indentation: Int,
        text: String,
        value: Double,
        weightUnitMetric: WeightUnit,
        convert: Boolean,
        unitSystem: UnitSystem,
    ): PageContentLine {
        val weightUnit = if (convert) {
            UnitConverter.pickWeightUnit(
                value,
                weightUnitMetric,
                *WeightUnit.getWeightUnitsForNutrient(unitSystem),
            )
        } else {
            weightUnitMetric
        }
        var valueConverted = UnitConverter.convertWeight(value, weightUnitMetric, weightUnit)
        val valueText = DecimalUtils.formatClamped(valueConverted, 1, false)
        val unitText = weightUnit.toString()
        return PageContentLine(
            SingleNutritionValues(indentation, text, valueText, null, null, unitText, null),
            paragraphSpacing + sectionGap,
        )
    }

    /**
     * Converts a stored kcal value into [energyUnit] text, clamping negative values to zero.
     */
    private fun formatEnergy(valueKcal: Double, energyUnit: EnergyUnit): String {
        val kcal = if (valueKcal < 0) 0.0 else valueKcal
        val converted = UnitConverter.convertEnergy(kcal, EnergyUnit.KCAL, energyUnit)
        return DecimalUtils.formatClamped(converted, 1, false)
    }

    /**
     * Signed variant of [formatEnergy]: when [valueKcal] is negative, its magnitude is converted and,
     * if that magnitude is at least 0.05, prefixed with the minus text. Used for the remaining energy row.
     */
    private fun formatSignedEnergy(valueKcal: Double, energyUnit: EnergyUnit): String {
        var magnitude = valueKcal
        var prefix = ""
        if (magnitude < 0) {
            magnitude = -magnitude
            // Example: −250 kcal prints the minus text followed by 250 converted to energyUnit.
            // −0.03 kcal prints with no minus text, because its magnitude is below 0.05.
            if (magnitude >= 0.05) {
                prefix = context.getString(R.string.refcriteria_minus)
            }
        }
        val converted = UnitConverter.convertEnergy(magnitude, EnergyUnit.KCAL, energyUnit)
        return prefix + DecimalUtils.formatClamped(converted, 1, false)
    }

    /**
     * Rebuilds all pages from items and returns their count. Each summary is laid out in this
     * order: its date, an edition-specific table with its bar, then energy distribution text
     * beside that table, two charts, and weight rows with body metrics beside them. Negative row
     * heights move the vertical position back up, so later rows land beside earlier ones; drawPage
     * picks their column by row type.
     */
    override fun countPages(printAttributes: PrintAttributes): Int {

        // Clearing first keeps a repeated layout call from appending to pages left by an earlier
        // one.
        pages.clear()
        var content = PageContent(pageHeight, marginTop, marginBottom)

        // Preferences are read once per call and shared by every summary, so height, gender,
        // pregnancy, age and unit settings are the same for all dates. Only weight, consumption
        // and assistant data vary per item.
        val prefs = appContext.preferences
        val adjustWeightUnits = prefs.isAdjustWeightUnits(context)
        val userHeightCm = appContext.preferences.getHeightCm(context)
        val userGender = prefs.getGender(context)
        val userPregnant = prefs.isUserPregnant(context)
        val userAge = prefs.getUserAge(context)
        val unitSystem = appContext.preferences.getUnitSystem(context)
        // Weight rows use kilograms only for the metric system and pounds for every other system.
        val unit = if (UnitSystem.METRIC == unitSystem) {
            WeightUnit.KILOGRAM
        } else {
            WeightUnit.POUND
        }
        val isPurine: Boolean = appContext.preferences.isPurine(context)

        for (summary in items) {
            // Without a body weight record the calculations fall back to 75.0 kg. That value also
            // feeds base energy, nutrient targets, BMI and the current weight row.
            val userWeightKg = summary.bodyWeight?.weightKg ?: 75.0
            val energyCorrection = 0.0

            // Every item after the first starts on a fresh page because a non-empty page is closed
            // before the next date is added. The emptiness check avoids pushing an empty page for
            // the first item.
            if (!content.isEmpty()) {
                pages.add(content)
                content = PageContent(pageHeight, marginTop, marginBottom)
            }

            // A summary without a date is printed under the current date. The date row is
            // titleSize plus two section gaps tall, which leaves space below the centered date in
            // drawPage.
            val date = summary.date ?: java.util.Date()
            var point = titleSize + sectionGap * 2
            // The returned PageContent replaces content, so every addLine in this method goes to
            // whichever page this call hands back. Dropping the reassignment would add rows to a
            // stale page.
            content = createNewPageIfRequired(content, point)
            content.addLine(PageContentLine(date, point))

            // energy values
            val consumptionEnergy = summary.statisticsSummary?.getValue(DaySummaryValueIndices.INDEX_ENERGY) ?: 0.0
            // Negative consumption counts as zero for the energy bar, the energy state and the
            // remaining energy.
            var diagramEnergy = if (consumptionEnergy < 0) 0.0 else consumptionEnergy
            // Base energy depends on the item's weight, so it is recomputed for each summary.
            val baseEnergy = ReferenceCriteriaTable(context, userWeightKg, energyCorrection, true, prefs).energy
            var jobEnergy = (summary.jobActivitySummary)?.energy ?: 0.0
            if (jobEnergy < 0) {
                jobEnergy = 0.0
            }
            var trainingEnergy = (summary.trainingSummary)?.energy ?: 0.0
            if (trainingEnergy < 0) {
                trainingEnergy = 0.0
            }
            val dietAssistant = summary.dietAssistant
            val assistantKcal: Double
            // The assistant adjustment is the assistant's basic energy needs minus the table's
            // base energy. It applies only when the assistant is not INACTIVE and its date falls
            // on or before the summary's day; otherwise it is zero. Example: needs of 1800 kcal
            // against a base of 2200 kcal give −400 kcal, which lowers the target.
            assistantKcal = if (dietAssistant != null) {
                if (DietAssistantRunStates.INACTIVE != dietAssistant.runState) {
                    val refDate = dietAssistant.date
                    val energySaving = if (refDate.before(date) || refDate == DateNoTime(date)) {
                        dietAssistant.basicEnergyNeeds - baseEnergy
                    } else {
                        0.0
                    }
                    energySaving
                } else {
                    0.0
                }
            } else {
                0.0
            }

            // Initialize ReferenceCriteriaCalculator
            val criteria = ReferenceCriteriaCalculator(
                context,
                summary.statisticsSummary ?: DaySummary(),
                1,
                userWeightKg,
                trainingEnergy,
                jobEnergy,
                assistantKcal,
                prefs,
            )

            // Example: base 2200 + job 300 + training 200 + assistant −400 gives a target of 2300
            // kcal. With 1900 kcal consumed, 400 kcal remain. The same energyState colors the bar
            // and marks the energy rows.
            val targetEnergy = baseEnergy + jobEnergy + trainingEnergy + assistantKcal
            val energyState = criteria.ratioState(targetEnergy, diagramEnergy)
            val remainingEnergy = targetEnergy - diagramEnergy
            val energyUnit = prefs.getEnergyUnit(context)


            // The purine table has a header, a nutrient range row and a remaining row, then the
            // purine bar, then a second header with energy, fructose, alcohol and water. The
            // second header plus its four rows make five standard rows, which the five-row rewind
            // after this branch depends on.
            if (purineMode) {
                point = paragraphSpacing + sectionGap
                content = createNewPageIfRequired(content, point)
                // The Triple is a column header. drawPage right-aligns first at the end of the
                // first value column, centers second over the divider and left-aligns third at the
                // start of the second value column.
                val refCriterion1 = Triple(
                    context.getString(R.string.refcriteria_header_current),
                    context.getString(R.string.refcriteria_middle_of),
                    context.getString(R.string.refcriteria_header_day),
                )
                point = paragraphSpacing + sectionGap
                content.addLine(PageContentLine(refCriterion1, point))

                // The nutrient label follows the purine preference, while the table layout itself
                // follows the edition.
                val nutrientName = if (isPurine) {
                    context.getString(R.string.display_text_purine)
                } else {
                    context.getString(R.string.display_text_uricacid)
                }
                val rawConsumptionPurine = summary.statisticsSummary?.getValue(DaySummaryValueIndices.INDEX_PURINE) ?: 0.0
                // The uric acid display scales values up with PurineConverter. A negative
                // consumption is passed through unscaled. The bar further down keeps the raw
                // values.
                val consumptionPurine = if (isPurine || rawConsumptionPurine < 0) {
                    rawConsumptionPurine
                } else {
                    PurineConverter.purineToUricAcid(rawConsumptionPurine)
                }
                // The target is converted the same way as consumption, but without a sign check.
                val rawTargetPurine = criteria.calculator.purine
                val targetPurine = if (isPurine) {
                    rawTargetPurine
                } else {
                    PurineConverter.purineToUricAcid(rawTargetPurine)
                }
                // Row 1: Consumption - Target (range row: value1 to value2)
                content = createNewPageIfRequired(content, point)
                // The range row puts "<" before the target and carries no icon; the state icon
                // goes on the remaining row below it.
                content.addLine(createRangeRow(
                    0,
                    nutrientName,
                    consumptionPurine,
                    targetPurine,
                    FoodValueIndices.INDEX_PURINE.defaultWeightUnit,
                    adjustWeightUnits,
                    unitSystem,
                    true,
                    null,
                ))

                // Row 2: Remaining (difference row: value1 from value2)
                content = createNewPageIfRequired(content, point)
                // Remaining is target minus consumption. A target of 400 and a consumption of 150
                // print "<" before the formatted 250.
                content.addLine(createDifferenceRow(
                    0,
                    context.getString(R.string.display_text_energy_remaining),
                    consumptionPurine,
                    targetPurine,
                    FoodValueIndices.INDEX_PURINE.defaultWeightUnit,
                    adjustWeightUnits,
                    unitSystem,
                    true,
                    criteria.purine().resourceId,
                ))

                // bar, based on the unconverted purine values
                point = paragraphSpacing + sectionGap * 2
                // The bar row is one paragraph plus two section gaps tall, and drawPage paints the
                // bar between point + sectionGap and point + sectionGap + paragraphSpacing. It
                // receives the raw purine values, not the uric acid ones.
                content = createNewPageIfRequired(content, point)
                val purineState = criteria.purine()
                val purineBarData = PurineBarRawData(
                    targetValue = rawTargetPurine,
                    consumptionValue = rawConsumptionPurine,
                    purineState = purineState,
                )
                content.addLine(PageContentLine(purineBarData, point))
                point = (titleSize + paragraphSpacing)
                // A plain Object row draws nothing; drawPage only advances by its height, which
                // leaves titleSize + paragraphSpacing of blank space below the bar. No page check
                // precedes it.
                content.addLine(PageContentLine(java.lang.Object(), point))

                // Summary Table - Energy, Fructose, Alcohol and Water
                point = paragraphSpacing + sectionGap
                content = createNewPageIfRequired(content, point)
                val refCriterion4 = Triple(
                    context.getString(R.string.refcriteria_header_current),
                    context.getString(R.string.refcriteria_middle_of),
                    context.getString(R.string.refcriteria_header_day),
                )
                point = paragraphSpacing + sectionGap
                content.addLine(PageContentLine(refCriterion4, point))

                // Energy
                point = paragraphSpacing + sectionGap
                content = createNewPageIfRequired(content, point)
                // Energy shows consumption against the adjusted target with the energy state icon.
                // Both amounts go through formatEnergy, so negative values print as zero.
                content.addLine(PageContentLine(
                    SingleNutritionValues(
                        0,
                        context.getString(R.string.display_text_energy),
                        formatEnergy(diagramEnergy, energyUnit),
                        context.getString(R.string.refcriteria_middle_of),
                        formatEnergy(targetEnergy, energyUnit),
                        energyUnit.toString(),
                        energyState.resourceId,
                    ),
                    point,
                ))

                // Fructose
                content = createNewPageIfRequired(content, point)
                val fructose = summary.statisticsSummary?.getValue(DaySummaryValueIndices.INDEX_FRUCTOSE) ?: 0.0
                // Fructose has no target, so it uses the single value row, with no divider and no
                // icon.
                content.addLine(createSingleValueRow(
                    0,
                    context.getString(R.string.display_text_fructose),
                    fructose,
                    FoodValueIndices.INDEX_FRUCTOSE.defaultWeightUnit,
                    adjustWeightUnits,
                    unitSystem,
                ))

                // Alcohol
                content = createNewPageIfRequired(content, point)
                val alcohol = summary.statisticsSummary?.getValue(DaySummaryValueIndices.INDEX_ALCOHOL) ?: 0.0
                val targetAlcohol = criteria.calculator.alcohol
                // Alcohol shows "<" before its target and takes its icon from the alcohol state,
                // which also reads the preferences.
                content.addLine(createRangeRow(
                    0,
                    context.getString(R.string.display_text_alcohol),
                    alcohol,
                    targetAlcohol,
                    FoodValueIndices.INDEX_ALCOHOL.defaultWeightUnit,
                    adjustWeightUnits,
                    unitSystem,
                    true,
                    criteria.alcohol(context, prefs).resourceId,
                ))

                // Water
                content = createNewPageIfRequired(content, point)
                val waterConsumption = summary.statisticsSummary?.getValue(DaySummaryValueIndices.INDEX_WATER) ?: 0.0
                val waterTarget = criteria.calculator.water
                // Water is stored in millilitres and shown in a unit chosen from the target, with
                // the water state icon.
                content.addLine(createVolumeRow(
                    0,
                    context.getString(R.string.display_text_water),
                    waterConsumption,
                    waterTarget,
                    VolumeUnit.MILLILITER,
                    unitSystem,
                    criteria.water().resourceId,
                ))
            } else {
                // Energy per day
                point = paragraphSpacing + sectionGap
                // The standard table reads as an equation in the second value column: basic needs
                // − consumption + training = remaining. Basic needs therefore include job and
                // assistant energy but not training, so the rows add up to targetEnergy minus
                // consumption. Example: 2100 − 1900 + 200 = 400.
                content = createNewPageIfRequired(content, point)
                // Rows without a first value leave that column empty. This constructor call passes
                // no icon argument.
                content.addLine(PageContentLine(
                    SingleNutritionValues(
                        0,
                        context.getString(R.string.display_text_energy_basic_needs),
                        null,
                        null,
                        formatEnergy(baseEnergy + jobEnergy + assistantKcal, energyUnit),
                        energyUnit.toString(),
                    ),
                    point,
                ))

                // Energy consumption
                content = createNewPageIfRequired(content, point)
                content.addLine(PageContentLine(
                    SingleNutritionValues(
                        0,
                        context.getString(R.string.display_text_energy_consumption),
                        null,
                        context.getString(R.string.refcriteria_minus),
                        formatEnergy(diagramEnergy, energyUnit),
                        energyUnit.toString(),
                    ),
                    point,
                ))

                // Energy training
                content = createNewPageIfRequired(content, point)
                content.addLine(PageContentLine(
                    SingleNutritionValues(
                        0,
                        context.getString(R.string.display_text_energy_training),
                        null,
                        context.getString(R.string.refcriteria_plus),
                        formatEnergy(trainingEnergy, energyUnit),
                        energyUnit.toString(),
                    ),
                    point,
                ))

                // Energy remaining
                content = createNewPageIfRequired(content, point)
                // Remaining uses the signed formatter, so an exceeded target prints with the minus
                // text. It is the only energy row with the energy state icon.
                content.addLine(PageContentLine(
                    SingleNutritionValues(
                        0,
                        context.getString(R.string.display_text_energy_remaining),
                        null,
                        context.getString(R.string.refcriteria_assign),
                        formatSignedEnergy(remainingEnergy, energyUnit),
                        energyUnit.toString(),
                        energyState.resourceId,
                    ),
                    point,
                ))

                // Bar
                point = paragraphSpacing + sectionGap * 2
                content = createNewPageIfRequired(content, point)
                // The energy bar gets the clamped consumption and the adjusted target; drawPage
                // derives its fill and colors from them and from energyState.
                val energyBarData = EnergyBarData(
                    targetEnergy = targetEnergy,
                    consumptionEnergy = diagramEnergy,
                    energyState = energyState,
                )
                content.addLine(PageContentLine(energyBarData, point))
                point = (titleSize + paragraphSpacing)
                // Leaves the same blank gap below the bar as in the purine table.
                content.addLine(PageContentLine(java.lang.Object(), point))

                // Summary header
                point = paragraphSpacing + sectionGap
                content = createNewPageIfRequired(content, point)
                // Starts the macronutrient table. The header plus fat, carb, protein and water
                // make five standard rows, matching the five-row rewind after this branch.
                val refCriterion2 = Triple(
                    context.getString(R.string.refcriteria_header_current),
                    context.getString(R.string.refcriteria_middle_of),
                    context.getString(R.string.refcriteria_header_day),
                )
                point = paragraphSpacing + sectionGap
                content.addLine(PageContentLine(refCriterion2, point))

                // Summary rows
                point = paragraphSpacing + sectionGap
                content = createNewPageIfRequired(content, point)
                val fat = summary.statisticsSummary?.getValue(DaySummaryValueIndices.INDEX_FAT) ?: 0.0
                val targetFat = criteria.calculator.fat
                // Fat, carb and protein rows print their targets without the "<" prefix.
                content.addLine(createRangeRow(
                    0,
                    context.getString(R.string.display_text_fat),
                    fat,
                    targetFat,
                    FoodValueIndices.INDEX_FAT.defaultWeightUnit,
                    adjustWeightUnits,
                    unitSystem,
                    false,
                    criteria.fat().resourceId,
                ))

                // Carb
                if (prefs.isCarbsIncludeFiber(context)) {
                    // With fiber counted as carbohydrate, only positive carb and fiber values are
                    // added, so a negative stored value contributes nothing. The target adds the
                    // fiber target to the carb target. Example: carb 180 and fiber −1 give 180.
                    var carbWithFiber = 0.0
                    summary.statisticsSummary?.let {
                        val carb = it.getValue(DaySummaryValueIndices.INDEX_CARB)
                        if (carb > 0) carbWithFiber += carb
                    }
                    summary.statisticsSummary?.let {
                        val fiber = it.getValue(DaySummaryValueIndices.INDEX_FIBER)
                        if (fiber > 0) carbWithFiber += fiber
                    }
                    val targetCarb = criteria.calculator.carb + criteria.calculator.fiber
                    content = createNewPageIfRequired(content, point)
                    content.addLine(createRangeRow(
                        0,
                        context.getString(R.string.display_text_carb),
                        carbWithFiber,
                        targetCarb,
                        FoodValueIndices.INDEX_CARB.defaultWeightUnit,
                        adjustWeightUnits,
                        unitSystem,
                        false,
                        criteria.carbohydrateWithFiber(true).resourceId,
                    ))
                } else {
                    content = createNewPageIfRequired(content, point)
                    // Without fiber, the stored carb value is used as is, even when negative.
                    val carb = summary.statisticsSummary?.getValue(DaySummaryValueIndices.INDEX_CARB) ?: 0.0
                    val targetCarb = criteria.calculator.carb
                    content.addLine(createRangeRow(
                        0,
                        context.getString(R.string.display_text_carb),
                        carb,
                        targetCarb,
                        FoodValueIndices.INDEX_CARB.defaultWeightUnit,
                        adjustWeightUnits,
                        unitSystem,
                        false,
                        criteria.carbohydrateWithFiber(false).resourceId,
                    ))
                }

                // Protein
                content = createNewPageIfRequired(content, point)
                val protein = summary.statisticsSummary?.getValue(DaySummaryValueIndices.INDEX_PROTEIN) ?: 0.0
                val targetProtein = criteria.calculator.protein
                content.addLine(createRangeRow(
                    0,
                    context.getString(R.string.display_text_protein),
                    protein,
                    targetProtein,
                    FoodValueIndices.INDEX_PROTEIN.defaultWeightUnit,
                    adjustWeightUnits,
                    unitSystem,
                    false,
                    criteria.protein().resourceId,
                ))

                // Water
                content = createNewPageIfRequired(content, point)
                val water = summary.statisticsSummary?.getValue(DaySummaryValueIndices.INDEX_WATER) ?: 0.0
                val targetWater = criteria.calculator.water
                content.addLine(createVolumeRow(
                    0,
                    context.getString(R.string.display_text_water),
                    water,
                    targetWater,
                    VolumeUnit.MILLILITER,
                    unitSystem,
                    criteria.water().resourceId,
                ))
            }

            // Energy distribution
            point = -(paragraphSpacing + sectionGap) * 5
            // Moves back up five standard rows, so the distribution header and its four percent
            // rows are drawn in the right half of the page beside the table just built.
            // SpacerMarker only moves the vertical position, and no page check precedes it.
            content.addLine(PageContentLine(SpacerMarker(), point))

            point = paragraphSpacing + sectionGap
            content = createNewPageIfRequired(content, point)
            // drawPage draws a plain String row as a header at the horizontal middle of the page,
            // aligned with the distribution labels.
            content.addLine(PageContentLine(
                context.getString(R.string.main_energy_distribution_header),
                point,
            ))

            // text values
            point = paragraphSpacing + sectionGap
            content = createNewPageIfRequired(content, point)
            // Missing distribution data prints 0 for each share.
            content.addLine(createPercentRow(
                context.getString(R.string.display_text_fat),
                summary.energyDistribution?.fatPercent ?: 0.0,
            ))

            content = createNewPageIfRequired(content, point)
            content.addLine(createPercentRow(
                context.getString(R.string.display_text_carb_short),
                summary.energyDistribution?.carbPercent ?: 0.0,
            ))

            content = createNewPageIfRequired(content, point)
            content.addLine(createPercentRow(
                context.getString(R.string.display_text_protein),
                summary.energyDistribution?.proteinPercent ?: 0.0,
            ))

            content = createNewPageIfRequired(content, point)
            content.addLine(createPercentRow(
                context.getString(R.string.display_text_alcohol),
                summary.energyDistribution?.alcoholPercent ?: 0.0,
            ))
            // A second five-row rewind places the distribution chart beside the five distribution
            // rows, to the right of their values.
            content.addLine(PageContentLine(SpacerMarker(), -(paragraphSpacing + sectionGap) * 5))

            // chart
            var chartWidth = 0
            var imageHeight = 0
            val energyDistBitmap = summary.energyDistributionChartBitmap
            // The chart is scaled to fit a square five standard rows wide and high while keeping
            // its aspect ratio. Example: a row height of 30 gives 150, so a 300×200 bitmap gets
            // scale min(0.5, 0.75) = 0.5 and is placed at 150×100. An empty bitmap is skipped and
            // imageHeight stays 0.
            if (energyDistBitmap.width > 0 && energyDistBitmap.height > 0) {
                val maxSize = (paragraphSpacing + sectionGap) * 5.0
                val scale = min(
                    maxSize / energyDistBitmap.width,
                    maxSize / energyDistBitmap.height,
                )
                chartWidth = (energyDistBitmap.width * scale).toInt()
                imageHeight = (energyDistBitmap.height * scale).toInt()
                content.addLine(PageContentLine(
                    ExportBitmap(null, chartWidth, energyDistBitmap),
                    imageHeight,
                ))
            }

            // fill the rest of the chart area below a smaller chart
            point = (paragraphSpacing + sectionGap) * 5 - imageHeight
            // The filler makes the chart block advance exactly five rows plus titleSize +
            // paragraphSpacing, whatever the chart's height. With imageHeight 100 in a 150 area,
            // the filler adds 50 plus the gap; with no chart it adds the full 150 plus the gap.
            content.addLine(PageContentLine(java.lang.Object(), (titleSize + paragraphSpacing) + point))

            // additional chart
            chartWidth = 0
            imageHeight = 0
            val summaryBitmap = summary.bitmap
            // The optional second chart uses the same five-row square. drawPage places it at the
            // left margin as the second bitmap of a pair and positions the weight column by its
            // width.
            if (summaryBitmap != null && summaryBitmap.width > 0 && summaryBitmap.height > 0) {
                val maxSize = (paragraphSpacing + sectionGap) * 5.0
                val scale = min(
                    maxSize / summaryBitmap.width,
                    maxSize / summaryBitmap.height,
                )
                chartWidth = (summaryBitmap.width * scale).toInt()
                imageHeight = (summaryBitmap.height * scale).toInt()
                content.addLine(PageContentLine(
                    ExportBitmap(null, chartWidth, summaryBitmap),
                    imageHeight,
                ))
            }
            // Moving back by the chart's own height lets the weight rows start at the chart's top,
            // beside it. With no chart there is no rewind.
            if (imageHeight > 0) {
                content.addLine(PageContentLine(SpacerMarker(), -imageHeight))
            }


            // Weight per day
            point = paragraphSpacing + sectionGap
            content = createNewPageIfRequired(content, point)
            // Current weight is the summary weight or the 75.0 kg fallback, converted to kilograms
            // or pounds.
            content.addLine(
                createWeightRow(
                    context.getString(R.string.main_weight_current),
                    userWeightKg,
                    unit,
                )
            )

            val assistant = summary.dietAssistant
            var targetWeight = 0.0
            var weightDiff = 0.0
            // Target and remaining weight are shown only for a regular active assistant with a
            // positive target. Remaining is the absolute gap, so both losing and gaining goals
            // print a positive value. Example: a target of 70 kg at 75 kg gives 5 kg, or its pound
            // equivalent.
            if (assistant != null && DietAssistantRunStates.ACTIVE_REGULAR == assistant.runState) {
                targetWeight = assistant.targetWeightKg
                if (!(targetWeight <= 0)) {
                    weightDiff = abs(targetWeight - userWeightKg)
                } else {
                    targetWeight = 0.0
                    weightDiff = 0.0
                }
            }

            content = createNewPageIfRequired(content, point)
            content.addLine(
                createWeightRow(context.getString(R.string.main_weight_target), targetWeight, unit)
            )

            content = createNewPageIfRequired(content, point)
            content.addLine(
                createWeightRow(context.getString(R.string.main_weight_remaining), weightDiff, unit)
            )

            // Metrics per day with colored boxes
            point = -(paragraphSpacing + sectionGap) * 3
            // Moves back up over the three weight rows, so the four metrics rows are drawn in the
            // right half of the page beside them.
            content.addLine(PageContentLine(SpacerMarker(), point))

            // BMI uses the same weight as above and the height from preferences. A non-positive
            // result prints "---", but its state is still classified and drawn.
            val bmiValue = BodyMetrics.computeBmi(userWeightKg, userHeightCm)
            val bmiText = if (bmiValue > 0) {
                DecimalUtils.format(bmiValue, 1, false)
            } else {
                "---"
            }
            val bmiState = BodyMetrics.classifyBmi(bmiValue, userAge, userGender, userPregnant)
            point = paragraphSpacing + sectionGap
            content = createNewPageIfRequired(content, point)
            content.addLine(PageContentLine(
                MetricsValue(context.getString(R.string.main_metrics_bmi), bmiText, "", bmiState),
                point,
            ))

            // Missing body fat, waist or hip values default to −1.0, which the value checks print
            // as "---".
            val bodyFatValue = summary.bodyWeight?.bodyFatPercentage ?: -1.0
            val bodyFatText = if (bodyFatValue > 0) {
                DecimalUtils.format(bodyFatValue, 1, false)
            } else {
                "---"
            }
            val bodyFatState = BodyMetrics.classifyBodyFat(bodyFatValue, userAge, userGender, userPregnant)
            content = createNewPageIfRequired(content, point)
            content.addLine(PageContentLine(
                MetricsValue(context.getString(R.string.main_metrics_bodyfat), bodyFatText, "%", bodyFatState),
                point,
            ))

            val waist = summary.bodyWeight?.waistCm ?: -1.0
            val hip = summary.bodyWeight?.hipCm ?: -1.0
            val whrValue = BodyMetrics.computeWaistToHipRatio(waist, hip)
            val whrText = if (whrValue > 0) {
                DecimalUtils.format(whrValue, 3, false)
            } else {
                "---"
            }
            content = createNewPageIfRequired(content, point)
            // Waist-to-hip gets no state, so drawPage draws no colored box or state text for it.
            content.addLine(PageContentLine(
                MetricsValue(context.getString(R.string.main_metrics_whr), whrText, "", null),
                point,
            ))

            // Waist-to-height uses the height from preferences and is classified without gender.
            val whtrValue = BodyMetrics.computeWaistToHeightRatio(waist, userHeightCm)
            val whtrText = if (whtrValue > 0) {
                DecimalUtils.format(whtrValue, 3, false)
            } else {
                "---"
            }
            val whtrState = BodyMetrics.classifyWaistToHeightRatio(whtrValue, userAge, userPregnant)
            content = createNewPageIfRequired(content, point)
            content.addLine(PageContentLine(
                MetricsValue(context.getString(R.string.main_metrics_whtr), whtrText, "", whtrState),
                point,
            ))

        }
        // The last page is pushed only if it holds rows, so an empty items list adds no page here.
        if (!content.isEmpty()) {
            pages.add(content)
        }
        // The count is taken after mergePages, so drawPage indexes the list as mergePages leaves
        // it.
        mergePages()
        return pages.size
    }

    /**
     * Draws one page in two passes over its rows. The first pass measures the widest text of each
     * column kind, and the second paints every row at positions derived from those widths. Widths
     * are measured per page, so column positions can differ from page to page.
     */
    override fun drawPage(page: PdfDocument.Page, pageNumber: Int) {
        // A page number outside the laid-out list draws nothing.
        if (pageNumber < 0 || pageNumber >= pages.size) {
            return
        }
        val canvas = page.canvas
        val content = pages[pageNumber]
        val leftPage = leftMargin.toFloat()
        val rightPage = rightMargin.toFloat()

        // valid for text line left and right margin columns
        val paint = Paint()
        paint.color = Color.BLACK
        paint.textAlign = Paint.Align.LEFT
        paint.textSize = paragraphSpacing.toFloat()

        // widest value-text
        var maxWidthText = 0
        var maxWidthValue = 0
        var maxDivider = 0
        var maxWidthValue2 = 0
        var maxUnit = 0
        var maxWidthBitmap = 0
        var maxWidthWeightText = 0
        var maxWidthWeightValue = 0
        var maxWidthMetricsText = 0
        var maxWidthMetricsValue = 0
        var maxWidthMetricsUnit = 0
        var maxWidthStateText = 0
        var maxDistributionText = 0
        var maxDistributionValue = 0
        // bitmaps come in pairs; only the second one of each pair is measured
        var isFirstPage = true
        for (line in content.lines) {
            when (val element = line.content) {
                is Triple<*, *, *> -> {
                    // For headers only the divider text is measured, so a header's first and third
                    // texts never widen the columns.
                    val textWidth = measureTextWidth(paint, element.second as String)
                    if (textWidth > maxDivider) {
                        maxDivider = textWidth
                    }
                }
                is SingleNutritionValues -> {
                    // The label width includes the row's indentation, so indented rows still clear
                    // the first value column.
                    var textWidth = measureTextWidth(paint, element.text) + element.indentation
                    if (textWidth > maxWidthText) {
                        maxWidthText = textWidth
                    }
                    if (element.value1 != null) {
                        textWidth = measureTextWidth(paint, element.value1)
                        if (textWidth > maxWidthValue) {
                            maxWidthValue = textWidth
                        }
                    }
                    if (element.divider != null) {
                        textWidth = measureTextWidth(paint, element.divider)
                        if (textWidth > maxDivider) {
                            maxDivider = textWidth
                        }
                    }
                    if (element.value2 != null) {
                        textWidth = measureTextWidth(paint, element.value2)
                        if (textWidth > maxWidthValue2) {
                            maxWidthValue2 = textWidth
                        }
                    }
                    if (element.unit != null) {
                        textWidth = measureTextWidth(paint, element.unit)
                        if (textWidth > maxUnit) {
                            maxUnit = textWidth
                        }
                    }
                }
                is ExportBitmap -> {
                    if (isFirstPage) {
                        isFirstPage = false
                    } else {
                        if (element.width > maxWidthBitmap) {
                            maxWidthBitmap = element.width
                        }
                        isFirstPage = true
                    }
                }
                is WeightValue -> {
                    var textWidth = measureTextWidth(paint, element.text)
                    if (textWidth > maxWidthWeightText) {
                        maxWidthWeightText = textWidth
                    }
                    textWidth = measureTextWidth(paint, element.value)
                    if (textWidth > maxWidthWeightValue) {
                        maxWidthWeightValue = textWidth
                    }
                }
                is EnergyDistributionValue -> {
                    var textWidth = measureTextWidth(paint, element.text)
                    if (textWidth > maxDistributionText) {
                        maxDistributionText = textWidth
                    }
                    textWidth = measureTextWidth(paint, element.value)
                    if (textWidth > maxDistributionValue) {
                        maxDistributionValue = textWidth
                    }
                }
                is MetricsValue -> {
                    var textWidth = measureTextWidth(paint, element.text)
                    if (textWidth > maxWidthMetricsText) {
                        maxWidthMetricsText = textWidth
                    }
                    textWidth = measureTextWidth(paint, element.value)
                    if (textWidth > maxWidthMetricsValue) {
                        maxWidthMetricsValue = textWidth
                    }
                    textWidth = measureTextWidth(paint, element.unit)
                    if (textWidth > maxWidthMetricsUnit) {
                        maxWidthMetricsUnit = textWidth
                    }
                    // Track state text width for colored box layout
                    if (element.state != null) {
                        var stateResId: Int? = null
                        when (element.state) {
                            is BmiStates -> stateResId = element.state.textResId
                            is BodyFatStates -> stateResId = element.state.textResId
                            is WaistToHipRatioStates -> stateResId = element.state.textResId
                            is WaistToHeightRatioStates -> stateResId = element.state.textResId
                        }
                        if (stateResId != null && stateResId != 0) {
                            val stateText = context.getString(stateResId)
                            textWidth = measureTextWidth(paint, stateText)
                            if (textWidth > maxWidthStateText) {
                                maxWidthStateText = textWidth
                            }
                        }
                    }
                }
            }
        }

        // Nutrition table columns
        val dividerWidth = maxDivider + listIndent
        val textLeft = leftMargin
        val columnRight1 = textLeft + maxWidthText + listIndent + maxWidthValue
        val dividerCenter = columnRight1 + dividerWidth / 2
        val columnStart2 = dividerWidth + columnRight1
        val columnRight2 = maxWidthValue2 + columnStart2
        val unitLeft = listIndent + columnRight2
        val iconLeft = maxUnit + unitLeft + listIndent
        // Distribution columns (right half of the page), first bitmap of a pair to the right of them
        val distColumnCenterX = pageWidth / 2
        val distColumnValueRight = maxDistributionText + distColumnCenterX + listIndent + maxDistributionValue
        val firstBitmapLeft = listIndent + distColumnValueRight + listIndent
        // Weight columns (to the right of the second bitmap of a pair at the left margin)
        val bitmapLeft = leftMargin
        // The weight column starts one listIndent right of the widest second bitmap, so a wider
        // chart pushes the weight rows right.
        val weightColumnCenterX = bitmapLeft + maxWidthBitmap + listIndent
        val weightColumnValueRight = maxWidthWeightText + weightColumnCenterX + listIndent + maxWidthWeightValue
        // Metrics columns (right half of the page)
        val metricsColumnCenterX = pageWidth / 2
        val metricsColumnValueRight = maxWidthMetricsText + metricsColumnCenterX + listIndent + maxWidthMetricsValue
        // The unit sits half a listIndent after the metric values. The state box follows the
        // widest unit by one listIndent.
        val metricsColumnUnitLeft = listIndent / 2 + metricsColumnValueRight
        // stateBoxLeft: left edge of the colored rectangle square
        val stateBoxLeft = maxWidthMetricsUnit + metricsColumnUnitLeft + listIndent
        // stateTextLeft: left edge of the state text (after square + small gap)
        val stateTextLeft = stateBoxLeft + paragraphSpacing + sectionGap

        // point is the running top of the current row. Each row adds its height, and negative
        // spacer heights move it back up.
        var point = marginTop.toFloat()
        isFirstPage = true
        for (line in content.lines) {
            val element = line.content
            val height = line.height
            // The date is centered on the full page width but never starts left of the left
            // margin. Its baseline is titleSize below the row top.
            if (element is Date) {
                paint.textSize = titleSize.toFloat()
                paint.textAlign = Paint.Align.LEFT
                val date = dateFormat.format(element, true)
                val textWidthDate = measureTextWidth(paint, date)
                val x = max((pageWidth - textWidthDate) / 2f, leftPage)
                val yBase = point + titleSize.toFloat()
                canvas.drawText(date, x, yBase, paint)
                point += height
            } else if (element is EnergyBarData) {
                paint.textSize = paragraphSpacing.toFloat()
                paint.textAlign = Paint.Align.LEFT
                // print bar
                var percentGreenArea = 0.0
                // The fill ratio is consumption over target. A non-positive target leaves it at 0,
                // so the whole bar takes color2.
                if (element.targetEnergy > 0) {
                    percentGreenArea = element.consumptionEnergy / element.targetEnergy
                }
                // All yellow states share one color, both red states share another, and UNKNOWN
                // takes the chart background color.
                val colorResId = when (element.energyState) {
                    ReferenceCriteriaState.GREEN -> R.color.energy_bar_chart_green
                    ReferenceCriteriaState.YELLOW -> R.color.energy_bar_chart_yellow
                    ReferenceCriteriaState.YELLOW_LOW -> R.color.energy_bar_chart_yellow
                    ReferenceCriteriaState.YELLOW_HIGH -> R.color.energy_bar_chart_yellow
                    ReferenceCriteriaState.RED_LOW -> R.color.energy_bar_chart_red
                    ReferenceCriteriaState.RED_HIGH -> R.color.energy_bar_chart_red
                    ReferenceCriteriaState.UNKNOWN -> R.color.energy_bar_chart_background
                }
                var color1: Int; var color2: Int
                // Up to the target, the filled part takes the state color and the rest is white:
                // 1500 of 2000 fills 75%. Above the target the ratio is inverted, so the green
                // part marks the target's share and the rest shows the state color. Example: 2600
                // of 2000 gives 1/1.3 ≈ 0.77, so 77% is green and 23% is in the state color.
                if (percentGreenArea <= 1.0) {
                    color1 = context.resources.getColor(colorResId, null)
                    color2 = context.resources.getColor(android.R.color.white, null)
                } else {
                    percentGreenArea = 1.0 / percentGreenArea
                    color1 = context.resources.getColor(R.color.energy_bar_chart_green, null)
                    color2 = context.resources.getColor(colorResId, null)
                }
                // The bar spans from the left margin to pageWidth − rightMargin, and barEnd sits
                // at the ratio's share of that inner width.
                val pageWidthInner = pageWidth - leftPage - rightPage
                val rightEdge = pageWidth - rightPage
                paint.color = color1
                val barEnd = (leftPage + pageWidthInner * percentGreenArea).toFloat()
                canvas.drawRect(leftPage, point + sectionGap, barEnd,
                    point + paragraphSpacing + sectionGap, paint)
                paint.color = color2
                canvas.drawRect(barEnd, sectionGap + point, rightEdge,
                    paragraphSpacing + point + sectionGap, paint)
                // Draws a black outline: top edge, left edge, the split at barEnd, right edge and
                // bottom edge.
                paint.color = Color.BLACK
                canvas.drawLine(leftPage, point + sectionGap, rightEdge, point + sectionGap, paint)
                canvas.drawLine(leftPage, sectionGap + point,
                    leftPage, sectionGap + (paragraphSpacing + point), paint)
                canvas.drawLine(barEnd, point + sectionGap,
                    barEnd, paragraphSpacing + point + sectionGap, paint)
                canvas.drawLine(rightEdge, sectionGap + point,
                    rightEdge, paragraphSpacing + point + sectionGap, paint)
                canvas.drawLine(leftPage, sectionGap + (paragraphSpacing + point),
                    rightEdge, sectionGap + (paragraphSpacing + point), paint)
                point += height
            } else if (element is PurineBarRawData) {
                paint.textSize = paragraphSpacing.toFloat()
                paint.textAlign = Paint.Align.LEFT
                // print bar
                var percentGreenArea = 0.0
                // Uses the same layout as the energy bar, computed on the raw purine values.
                if (element.targetValue > 0) {
                    percentGreenArea = element.consumptionValue / element.targetValue
                }
                val colorResId = when (element.purineState) {
                    ReferenceCriteriaState.GREEN -> R.color.energy_bar_chart_green
                    ReferenceCriteriaState.YELLOW -> R.color.energy_bar_chart_yellow
                    ReferenceCriteriaState.YELLOW_LOW -> R.color.energy_bar_chart_yellow
                    ReferenceCriteriaState.YELLOW_HIGH -> R.color.energy_bar_chart_yellow
                    ReferenceCriteriaState.RED_LOW -> R.color.energy_bar_chart_red
                    ReferenceCriteriaState.RED_HIGH -> R.color.energy_bar_chart_red
                    ReferenceCriteriaState.UNKNOWN -> R.color.energy_bar_chart_background
                }
                var color1: Int; var color2: Int
                if (percentGreenArea <= 1.0) {
                    color1 = context.resources.getColor(colorResId, null)
                    color2 = context.resources.getColor(android.R.color.white, null)
                } else {
                    percentGreenArea = 1.0 / percentGreenArea
                    // This is the only difference from the energy bar: in purine mode with a
                    // RED_HIGH state, the share up to the target is yellow instead of green.
                    if (purineMode && ReferenceCriteriaState.RED_HIGH == element.purineState) {
                        color1 = context.resources.getColor(R.color.energy_bar_chart_yellow, null)
                    } else {
                        color1 = context.resources.getColor(R.color.energy_bar_chart_green, null)
                    }
                    color2 = context.resources.getColor(colorResId, null)
                }
                val pageWidthInner = pageWidth - leftPage - rightPage
                val rightEdge = pageWidth - rightPage
                paint.color = color1
                val barEnd = (leftPage + pageWidthInner * percentGreenArea).toFloat()
                canvas.drawRect(leftPage, point + sectionGap, barEnd,
                    paragraphSpacing + point + sectionGap, paint)
                paint.color = color2
                canvas.drawRect(barEnd, sectionGap + point, rightEdge,
                    paragraphSpacing + point + sectionGap, paint)
                paint.color = Color.BLACK
                canvas.drawLine(leftPage, point + sectionGap, rightEdge, point + sectionGap, paint)
                canvas.drawLine(leftPage, sectionGap + point,
                    leftPage, sectionGap + (paragraphSpacing + point), paint)
                canvas.drawLine(barEnd, point + sectionGap,
                    barEnd, paragraphSpacing + point + sectionGap, paint)
                canvas.drawLine(rightEdge, sectionGap + point,
                    rightEdge, paragraphSpacing + point + sectionGap, paint)
                canvas.drawLine(leftPage, sectionGap + (paragraphSpacing + point),
                    rightEdge, sectionGap + (paragraphSpacing + point), paint)
                point += height
            } else if (element is Triple<*, *, *>) {
                paint.textSize = paragraphSpacing.toFloat()
                paint.textAlign = Paint.Align.RIGHT
                // Header texts use the same anchors as the nutrient rows, so the header lines up
                // with the value columns and the divider.
                canvas.drawText(element.first.toString(), columnRight1.toFloat(),
                    paragraphSpacing + point, paint)
                paint.textAlign = Paint.Align.CENTER
                canvas.drawText(element.second.toString(), dividerCenter.toFloat(),
                    paragraphSpacing + point, paint)
                paint.textAlign = Paint.Align.LEFT
                canvas.drawText(element.third.toString(), columnStart2.toFloat(),
                    paragraphSpacing + point, paint)
                point += height
            } else if (element is SingleNutritionValues) {
                paint.textSize = paragraphSpacing.toFloat()
                paint.textAlign = Paint.Align.LEFT
                // The label starts at the left margin plus indentation. Values are right-aligned
                // to their column ends, the divider is centered and the unit is left-aligned; each
                // is drawn only when present.
                canvas.drawText(element.text, (textLeft + element.indentation).toFloat(),
                    paragraphSpacing + point, paint)
                if (element.value1 != null) {
                    paint.textAlign = Paint.Align.RIGHT
                    canvas.drawText(element.value1, columnRight1.toFloat(),
                        paragraphSpacing + point, paint)
                }
                if (element.divider != null) {
                    paint.textAlign = Paint.Align.CENTER
                    canvas.drawText(element.divider, dividerCenter.toFloat(),
                        paragraphSpacing + point, paint)
                }
                if (element.value2 != null) {
                    paint.textAlign = Paint.Align.RIGHT
                    canvas.drawText(element.value2, columnRight2.toFloat(),
                        paragraphSpacing + point, paint)
                }
                if (element.unit != null) {
                    paint.textAlign = Paint.Align.LEFT
                    canvas.drawText(element.unit, unitLeft.toFloat(),
                        paragraphSpacing + point, paint)
                }
                // The icon is a paragraphSpacing square at iconLeft, offset by half a section gap
                // to center it in the row. Icons missing from bitmapCache are skipped.
                if (element.iconResId != null) {
                    paint.textAlign = Paint.Align.LEFT
                    val iconId = element.iconResId
                    val resBitmap = bitmapCache[iconId]
                    if (resBitmap != null) {
                        canvas.drawBitmap(resBitmap, null, Rect(iconLeft,
                            (sectionGap / 2f + point).toInt(),
                            paragraphSpacing + iconLeft,
                            (paragraphSpacing + point + sectionGap / 2f).toInt()), paint)
                    }
                }
                point += height
            } else if (element is EnergyDistributionValue) {
                // Energy distribution row with left-aligned label and right-aligned value
                paint.textSize = paragraphSpacing.toFloat()
                paint.textAlign = Paint.Align.LEFT
                canvas.drawText(element.text, distColumnCenterX.toFloat(), paragraphSpacing + point, paint)
                paint.textAlign = Paint.Align.RIGHT
                canvas.drawText(element.value, distColumnValueRight.toFloat(), paragraphSpacing + point, paint)
                point += height
            } else if (element is ExportBitmap) {
                // first bitmap of a pair goes right of the distribution values, the second to the left margin
                val xPosition = if (isFirstPage) firstBitmapLeft else bitmapLeft
                // The toggle alternates per bitmap on this page, as in the measuring pass.
                // countPages must add the bitmaps in pairs for the chart and weight columns to
                // line up.
                isFirstPage = !isFirstPage

                paint.textAlign = Paint.Align.LEFT
                // The drawn height is the line height set in countPages. The width comes from the
                // element's width.
                val bottom = height + point
                canvas.drawBitmap(element.bitmap, null, Rect(xPosition, point.toInt(),
                    xPosition + element.width, bottom.toInt()), paint)
                // point moves to the bitmap's bottom. countPages follows each bitmap with a filler
                // or a negative spacer to place the next rows.
                point = bottom
            } else if (element is WeightValue) {
                // Weight row with left-aligned text and right-aligned value
                paint.textSize = paragraphSpacing.toFloat()
                paint.textAlign = Paint.Align.LEFT
                // Weight labels start right of the second chart, and their values are
                // right-aligned at the weight value column.
                canvas.drawText(element.text, weightColumnCenterX.toFloat(), paragraphSpacing + point, paint)
                paint.textAlign = Paint.Align.RIGHT
                canvas.drawText(element.value, weightColumnValueRight.toFloat(), paragraphSpacing + point, paint)
                point += height
            } else if (element is MetricsValue) {
                // Metrics row with left-aligned text, right-aligned value, left-aligned unit
                paint.textSize = paragraphSpacing.toFloat()
                paint.textAlign = Paint.Align.LEFT
                // Metric labels start at the middle of the page. Values are right-aligned, and
                // units follow at their own column.
                canvas.drawText(element.text, metricsColumnCenterX.toFloat(), point + paragraphSpacing, paint)
                paint.textAlign = Paint.Align.RIGHT
                canvas.drawText(element.value, metricsColumnValueRight.toFloat(), point + paragraphSpacing, paint)
                paint.textAlign = Paint.Align.LEFT
                canvas.drawText(element.unit, metricsColumnUnitLeft.toFloat(), point + paragraphSpacing, paint)

                // Draw colored rectangle with state text if available
                if (element.state != null) {
                    // Only the four known state types provide a color and a text. Any other state
                    // leaves both null, and nothing is drawn beyond the value and unit.
                    var colorResId: Int? = null
                    var stateResId: Int? = null
                    when (element.state) {
                        is BmiStates -> {
                            colorResId = element.state.colorResId
                            stateResId = element.state.textResId
                        }
                        is BodyFatStates -> {
                            colorResId = element.state.colorResId
                            stateResId = element.state.textResId
                        }
                        is WaistToHipRatioStates -> {
                            colorResId = element.state.colorResId
                            stateResId = element.state.textResId
                        }
                        is WaistToHeightRatioStates -> {
                            colorResId = element.state.colorResId
                            stateResId = element.state.textResId
                        }
                    }

                    // A zero text id skips both the box and the text. The box is a
                    // paragraphSpacing square outlined in black, and the paint stays black for the
                    // state text.
                    if (stateResId != null && stateResId != 0) {
                        // Draw colored rectangle square (paragraphSpacing size) with left edge at stateBoxLeft
                        if (colorResId != null) {
                            paint.color = context.resources.getColor(colorResId, null)
                            val boxLeft = stateBoxLeft.toFloat()
                            canvas.drawRect(boxLeft, point + sectionGap,
                                paragraphSpacing + boxLeft,
                                point + paragraphSpacing + sectionGap, paint)
                            // Draw black border for the square
                            paint.color = Color.BLACK
                            canvas.drawLine(boxLeft, point + sectionGap, paragraphSpacing + boxLeft, point + sectionGap, paint) // top
                            canvas.drawLine(boxLeft, point + sectionGap, boxLeft, sectionGap + (point + paragraphSpacing), paint) // left
                            canvas.drawLine(boxLeft + paragraphSpacing, point + sectionGap, boxLeft + paragraphSpacing, point + paragraphSpacing + sectionGap, paint) // right
                            canvas.drawLine(boxLeft, point + paragraphSpacing + sectionGap, boxLeft + paragraphSpacing, point + paragraphSpacing + sectionGap, paint) // bottom
                        }

                        // Draw state text starting at stateTextLeft (after the square + small gap)
                        paint.textAlign = Paint.Align.LEFT
                        val stateText = context.getString(stateResId)
                        canvas.drawText(stateText, stateTextLeft.toFloat(), point + paragraphSpacing, paint)
                    }
                }
                point += height
            } else if (element is String) {
                // Section header in the right half of the page (same x as the distribution text)
                paint.textSize = paragraphSpacing.toFloat()
                paint.textAlign = Paint.Align.LEFT
                // Headers share the x position of the distribution labels.
                canvas.drawText(element, distColumnCenterX.toFloat(), paragraphSpacing + point, paint)
                point += height
            } else if (element is SpacerMarker) {
                // Spacer rows contribute no horizontal drawing, just vertical space.
                point += height
            } else if (element != null) {
                // Any other content only adds vertical space; null content adds nothing.
                point += height
            }
        }
    }

    /**
     * Drops the laid-out pages and the decoded icons before the base class finishes. onStart
     * refills the cache, and countPages rebuilds the pages, for the next job.
     */
    override fun onFinish() {
        pages.clear()
        bitmapCache.clear()
        super.onFinish()
    }

    /**
     * The base start runs first, then one bitmap is decoded per ReferenceCriteriaState.
     * decodeResource returns null when a resource cannot be decoded; such states are left out of
     * the cache, and their icons are skipped when drawing.
     */
    override fun onStart() {
        super.onStart()

        // load all images into cache
        ReferenceCriteriaState.entries.forEach { state ->
            val bitmap = BitmapFactory.decodeResource(context.resources, state.resourceId)
            if (bitmap != null) {
                bitmapCache[state.resourceId] = bitmap
            }
        }
    }
}
