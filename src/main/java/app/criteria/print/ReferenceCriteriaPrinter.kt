/*
 * Builds a printable PDF report that compares each DaySummaryEntry's intake with its reference
 * values. countPages turns every entry into a sequence of PageContentLine blocks with fixed
 * heights and stores the resulting PageContent pages in the inherited pages list. drawPage later
 * renders one stored page onto a PdfDocument canvas, choosing how to draw each block from the
 * runtime type of its content. onStart decodes ball and state bitmaps into two maps that drawPage
 * reads, and onFinish clears the pages and both maps. drawPage draws only what those steps leave
 * behind: an index outside pages draws nothing, and an icon without a decoded bitmap is left out.
 */
package app.criteria.print

import export.DaySummaryEntry
import export.EnergyBarData
import export.SingleNutritionValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.print.PrintAttributes
import app.nutrition.SaltConverter
import app.nutrition.CarbUnitConverter
import app.nutrition.PurineConverter
import app.myday.MacroRatios
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.gui.analysis.AnalysisCollapsableSections
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices
import org.calnenia.ccnf.common.io.data.FoodValueIndices
import org.calnenia.ccnf.common.io.data.VolumeUnit
import org.calnenia.ccnf.common.io.data.WeightUnit
import org.calnenia.ccnf.common.io.prefs.EnergyUnit
import org.calnenia.ccnf.common.io.prefs.Meal
import org.calnenia.ccnf.common.io.prefs.UnitSystem
import org.calnenia.ccnf.common.logic.analysis.ReferenceCriteriaState
import app.print.PageContent
import app.print.PageContentLine
import app.print.PdfPrintAdapter
import app.dataload.DecimalUtils
import app.dataload.UnitConverter
import java.util.Date
import kotlin.math.max

/**
 * Takes the entries to print, the analysis sections to include and the name returned as the print
 * title. A null sections list prints only the date, meal, energy, energy bar, energy density and
 * warning blocks. A non-null list prints the requested sections in a fixed order, whatever order
 * the list has. An entry whose meal is null is treated as a whole day; it gets the energy
 * breakdown and state icons, while a per-meal entry gets a single energy row and rows without
 * icons.
 */
class ReferenceCriteriaPrinter(
    context: Context,
    private val appContext: ICcnfAppContext,
    private val sections: List<AnalysisCollapsableSections>?,
    private val fileName: String,
    private val dataList: List<DaySummaryEntry>,
) : PdfPrintAdapter(context) {

    /**
     * Both edition flags are read once, when the printer is built. The purine flag removes many
     * rows and two whole sections in countPages, and the full flag adds the points row to the
     * supplements section.
     */
    private val isFullEdition = (CcnfEdition.FULL == appContext.edition)
    private val isPurineEdition = (CcnfEdition.PURINE == appContext.edition)
    /**
     * Read once at construction with the passed context, so the oxalic acid row follows the
     * preference as it stood when this printer was created, not as it stands when countPages runs.
     */
    private val oxalicAcidEnabled = appContext.preferences.isOxalicAcidFeatureEnabled(context)

    /**
     * Energy density icons keyed by drawable id. onStart fills this map and the Int branch of
     * drawPage reads it. The list icon id is mapped to the blue ball bitmap rather than to a
     * bitmap of its own drawable.
     */
    private val iconBitmaps = mutableMapOf<Int, Bitmap>()
    /**
     * Bitmaps for each ReferenceCriteriaState, keyed by the state's resourceId. onStart fills this
     * map, and drawPage looks them up through the iconResId of a nutrient row; an id with no entry
     * draws the row without its icon.
     */
    private val stateBitmaps = mutableMapOf<Int, Bitmap>()

    // indentation of sub-entries (e.g. fatty acids below fat)
    private val subEntryIndentation: Int
        get() = 16

    /**
     * Builds a row that compares a consumed volume with its limit. Unlike the weight rows, there
     * is no flag to keep the original unit. The target unit always follows the preferred unit
     * system, and the unit actually printed comes from pickVolumeUnit. The consumed amount and the
     * limit are both converted into that one unit, so they stay comparable.
     */
    private fun createVolumeRow(
        indentation: Int,
        label: String,
        value: Double,
        limit: Double,
        originalUnit: VolumeUnit,
        preferredUnitSystem: UnitSystem,
        iconResId: Int?
    ): PageContentLine {
        // The when covers every UnitSystem value without an else branch. Adding a unit system
        // therefore stops this from compiling until a target volume unit is chosen for it.
        val targetUnit = when (preferredUnitSystem) {
            UnitSystem.METRIC -> VolumeUnit.LITER
            UnitSystem.IMPERIAL -> VolumeUnit.IM_FLUID_OUNCE
            UnitSystem.US -> VolumeUnit.US_FLUID_OUNCE
        }
        // pickVolumeUnit gets the limit, the original unit and the target unit but not the
        // consumed amount, so the choice of unit cannot depend on how much was consumed.
        val pickedUnit = UnitConverter.pickVolumeUnit(limit, originalUnit, targetUnit)

        // The consumed amount goes through formatClamped while the limit goes through format, both
        // with one decimal. createWeightRow uses the same split.
        val current = DecimalUtils.formatClamped(
            UnitConverter.convertVolume(value, originalUnit, pickedUnit), 1, false
        )
        val max = DecimalUtils.format(
            UnitConverter.convertVolume(limit, originalUnit, pickedUnit), 1, false
        )

        // The block height of paragraphSpacing plus sectionGap is the same value countPages uses
        // as rowHeight when it reserves space for the row. drawPage then advances by this height.
        return PageContentLine(
            SingleNutritionValues(
                indentation = indentation,
                text = label,
                value1 = current,
                divider = context.getString(R.string.refcriteria_middle_of),
                value2 = max,
                unit = pickedUnit.toString(),
                iconResId = iconResId,
            ), paragraphSpacing + sectionGap
        )
    }

    /**
     * Builds a consumed-versus-limit row for a nutrient measured by weight. When
     * allowUnitConversion is set, the display unit is picked from the limit among the weight units
     * offered for the preferred unit system; otherwise the original unit is kept. Both numbers are
     * converted into that single unit. isBottomLimitOnly puts a less-than sign in front of the
     * limit. The icon id is passed through unchanged, so callers pass null for rows without a
     * state icon.
     */
    private fun createWeightRow(
        indentation: Int,
        label: String,
        value: Double,
        limit: Double,
        originalUnit: WeightUnit,
        allowUnitConversion: Boolean,
        preferredUnitSystem: UnitSystem,
        isBottomLimitOnly: Boolean,
        iconResId: Int?
    ): PageContentLine {
        // pickWeightUnit receives the limit and not the consumed value. The unit choice therefore
        // does not depend on how much was consumed, and both figures end up in the same unit.
        val unit = if (allowUnitConversion) {
            UnitConverter.pickWeightUnit(
                limit,
                originalUnit,
                *WeightUnit.getWeightUnitsForNutrient(preferredUnitSystem)
            )
        } else {
            originalUnit
        }

        // Both values are converted from the original unit to the chosen one. When conversion is
        // not allowed, this converts the unit to itself.
        val current = DecimalUtils.formatClamped(
            UnitConverter.convertWeight(value, originalUnit, unit), 1, false
        )
        val max = DecimalUtils.format(
            UnitConverter.convertWeight(limit, originalUnit, unit), 1, false
        )
        // For example, a formatted limit 20 becomes <20. The prefix stays inside the limit string,
        // so drawPage counts it toward the width of the limit column.
        val formattedMax = if (isBottomLimitOnly) "<$max" else max

        return PageContentLine(
            SingleNutritionValues(
                indentation = indentation,
                text = label,
                value1 = current,
                divider = context.getString(R.string.refcriteria_middle_of),
                value2 = formattedMax,
                unit = unit.toString(),
                iconResId = iconResId,
            ), paragraphSpacing + sectionGap
        )
    }

    /**
     * Builds a row with only a consumed value and its unit, with no divider, limit or icon. It is
     * used for starch and fructose, which are printed without a reference value. Because there is
     * no limit to go by, pickWeightUnit gets the consumed value itself, so the chosen unit can
     * depend on the amount.
     */
    private fun createSimpleWeightRow(
        indentation: Int,
        label: String,
        value: Double,
        originalUnit: WeightUnit,
        allowUnitConversion: Boolean,
        preferredUnitSystem: UnitSystem,
    ): PageContentLine {
        var unit = originalUnit
        if (allowUnitConversion) {
            unit = UnitConverter.pickWeightUnit(
                value,
                originalUnit,
                *WeightUnit.getWeightUnitsForNutrient(preferredUnitSystem)
            )
        }

        val current = DecimalUtils.formatClamped(
            UnitConverter.convertWeight(value, originalUnit, unit), 1, false
        )

        // divider and value2 are null, so drawPage skips those two columns for this row. No
        // iconResId is passed here either.
        return PageContentLine(
            SingleNutritionValues(
                indentation = indentation,
                text = label,
                value1 = current,
                divider = null,
                value2 = null,
                unit = unit.toString(),
            ), paragraphSpacing + sectionGap
        )
    }

    /**
     * Negative kcal values are replaced by zero before conversion, so minus 50 kcal prints as zero
     * in any energy unit. Callers that need a sign, such as the assistant row, pass the magnitude
     * and put the sign in the divider column.
     */
    private fun formatEnergy(energyInKcal: Double, energyUnit: EnergyUnit): String {
        val cleaned = if (energyInKcal < 0.0) 0.0 else energyInKcal
        return DecimalUtils.formatClamped(
            UnitConverter.convertEnergy(cleaned, EnergyUnit.KCAL, energyUnit), 1, false
        )
    }

    /**
     * Prints an energy value with its sign moved in front of the number as the minus string
     * resource. For example, minus 120.4 kcal gives the minus string followed by 120.4 converted
     * to the chosen unit. Minus 0.03 kcal gives the converted magnitude with no prefix at all.
     */
    private fun formatSignedEnergy(energyInKcal: Double, energyUnit: EnergyUnit): String {
        var cleaned = energyInKcal
        var prefix = ""
        if (cleaned < 0.0) {
            cleaned = -cleaned
            // The 0.05 threshold is checked on the kcal magnitude before conversion, whatever
            // energy unit is printed.
            if (cleaned >= 0.05) {
                prefix = context.getString(R.string.refcriteria_minus)
            }
        }

        return prefix + DecimalUtils.formatClamped(
            UnitConverter.convertEnergy(cleaned, EnergyUnit.KCAL, energyUnit), 1, false
        )
    }

    /**
     * Lays out every entry of dataList into pages and returns how many pages there are. Each block
     * has its height measured first and is passed to createNewPageIfRequired. The block is then
     * added to whichever page that call returns, so page is reassigned before every addLine. The
     * print attributes are not read; page size and spacing come from inherited fields.
     */
    override fun countPages(printAttributes: PrintAttributes): Int {
        // Cleared first, so a repeated call rebuilds the layout from scratch instead of adding to
        // the pages left by an earlier call.
        pages.clear()

        // The page currently being filled. In this method it is added to pages only when a new
        // entry starts and after the last entry.
        var page = PageContent(pageHeight, marginTop, marginBottom)

        // Starts true and is cleared once the first entry's warning block is placed. The warning
        // text therefore appears once, after the first entry, however many entries are printed.
        var isWarningRequired = true

        for (day in dataList) {
            // every day starts on a new page
            if (!page.isEmpty()) {
                // A non-empty page is stored and replaced with an empty one, so the entry's date
                // heads a fresh page. For the first entry the page is still empty and is reused.
                pages.add(page)
                page = PageContent(pageHeight, marginTop, marginBottom)
            }

            // DATE

            val dateHeight = titleSize + sectionGap * 2
            // The date block is one title line plus two section gaps. A null date prints the
            // current date instead of leaving the block out.
            page = createNewPageIfRequired(page, dateHeight)
            page.addLine(PageContentLine(day.date ?: Date(), dateHeight))

            // MEAL

            val mealHeight = paragraphSpacing + sectionGap
            page = createNewPageIfRequired(page, mealHeight)
            // day.meal may be null. drawPage treats null content as the whole-day case and prints
            // the whole-day text next to the meal label, which is why this line is added even
            // without a meal.
            page.addLine(PageContentLine(day.meal, mealHeight))

            // ENERGY

            var consumedEnergy = day.getValue(DaySummaryValueIndices.INDEX_ENERGY)
            // Consumed, basic, job and training energy are clamped at zero, so a negative stored
            // value cannot pull the target or the consumption below zero. The assistant energy is
            // left unchanged, and the breakdown prints it with a plus or minus sign.
            if (consumedEnergy < 0.0) {
                consumedEnergy = 0.0
            }
            var basicEnergyNeeds = day.basicEnergyNeeds
            if (basicEnergyNeeds < 0.0) {
                basicEnergyNeeds = 0.0
            }
            var jobActivityEnergy = day.jobActivityEnergy
            if (jobActivityEnergy < 0.0) {
                jobActivityEnergy = 0.0
            }
            var trainingEnergy = day.trainingEnergy
            if (trainingEnergy < 0.0) {
                trainingEnergy = 0.0
            }
            val assistantEnergy = day.assistantEnergy
            // Example: basic 1600, job 300, training 200 and assistant minus 500 give a target of
            // 1600 kcal. With 1400 kcal consumed, remainingEnergy is 200.
            val targetEnergy = basicEnergyNeeds + jobActivityEnergy + trainingEnergy + assistantEnergy
            // This single state sets both the icon of the remaining row and the colours of the
            // energy bar, so the two always match for an entry.
            val energyState = day.referenceCalculator.ratioState(targetEnergy, consumedEnergy)
            val preferences = appContext.preferences
            // All energy figures stay in kcal and are converted to this unit only when they are
            // formatted.
            val energyUnit = preferences.getEnergyUnit(context)
            // Negative when more was consumed than the target. formatSignedEnergy prints such a
            // value with the minus string in front.
            val remainingEnergy = targetEnergy - consumedEnergy

            // The energy breakdown is printed only for the whole-day entry. Per-meal entries show
            // only the energy row in the macros section. The rows follow the target sum: basic,
            // plus job activity, plus or minus assistant, plus training, minus consumed, equals
            // remaining.
            if (day.meal == null) {
                // Each breakdown row uses this same height for the page check and for the line
                // itself.
                val lineHeight = paragraphSpacing + sectionGap
                page = createNewPageIfRequired(page, lineHeight)
                // The breakdown rows leave value1 empty, so every figure sits in the limit column.
                // The operator strings in the divider column make the rows read as a running sum
                // down to the remaining energy.
                page.addLine(
                    PageContentLine(
                        SingleNutritionValues(
                            indentation = 0,
                            text = context.getString(R.string.display_text_energy_basic_needs),
                            value1 = null,
                            divider = null,
                            value2 = formatEnergy(basicEnergyNeeds, energyUnit),
                            unit = energyUnit.toString(),
                        ), lineHeight
                    )
                )
                page = createNewPageIfRequired(page, lineHeight)
                page.addLine(
                    PageContentLine(
                        SingleNutritionValues(
                            indentation = 0,
                            text = context.getString(R.string.display_text_energy_job),
                            value1 = null,
                            divider = context.getString(R.string.refcriteria_plus),
                            value2 = formatEnergy(jobActivityEnergy, energyUnit),
                            unit = energyUnit.toString(),
                        ), lineHeight
                    )
                )
                // The assistant row is left out when the assistant energy is exactly zero.
                // Otherwise the sign goes into the divider and the magnitude into the value. For
                // example, minus 500 prints as the minus string and 500, rather than as the zero
                // that formatEnergy would give for a negative input.
                if (assistantEnergy != 0.0) {
                    page = createNewPageIfRequired(page, lineHeight)
                    page.addLine(
                        PageContentLine(
                            SingleNutritionValues(
                                indentation = 0,
                                text = context.getString(R.string.display_text_energy_diet),
                                value1 = null,
                                divider = if (assistantEnergy < 0.0) context.getString(R.string.refcriteria_minus) else context.getString(
                                    R.string.refcriteria_plus
                                ),
                                value2 = if (assistantEnergy < 0.0) formatEnergy(
                                    -assistantEnergy, energyUnit
                                ) else formatEnergy(assistantEnergy, energyUnit),
                                unit = energyUnit.toString(),
                            ), lineHeight
                        )
                    )
                }
                page = createNewPageIfRequired(page, lineHeight)
                page.addLine(
                    PageContentLine(
                        SingleNutritionValues(
                            indentation = 0,
                            text = context.getString(R.string.display_text_energy_training),
                            value1 = null,
                            divider = context.getString(R.string.refcriteria_plus),
                            value2 = formatEnergy(trainingEnergy, energyUnit),
                            unit = energyUnit.toString(),
                        ), lineHeight
                    )
                )
                // This is the clamped consumption, so a negative stored value prints as zero here
                // and also feeds zero into the bar.
                page = createNewPageIfRequired(page, lineHeight)
                page.addLine(
                    PageContentLine(
                        SingleNutritionValues(
                            indentation = 0,
                            text = context.getString(R.string.display_text_energy_consumption),
                            value1 = null,
                            divider = context.getString(R.string.refcriteria_minus),
                            value2 = formatEnergy(consumedEnergy, energyUnit),
                            unit = energyUnit.toString(),
                        ), lineHeight
                    )
                )
                // Within the breakdown, only this row carries a state icon: the energy state
                // computed for the entry.
                page = createNewPageIfRequired(page, lineHeight)
                page.addLine(
                    PageContentLine(
                        SingleNutritionValues(
                            indentation = 0,
                            text = context.getString(R.string.display_text_energy_remaining),
                            value1 = null,
                            divider = context.getString(R.string.refcriteria_assign),
                            value2 = formatSignedEnergy(remainingEnergy, energyUnit),
                            unit = energyUnit.toString(),
                            iconResId = energyState.resourceId,
                        ), lineHeight
                    )
                )
            }

            // The energy bar is added for every entry, whole day or meal. Its block is three
            // section gaps plus one text line. drawPage draws the bar one section gap below the
            // block top, one text line tall.
            val energyBarBlockHeight = paragraphSpacing + sectionGap * 3
            page = createNewPageIfRequired(page, energyBarBlockHeight)
            page.addLine(
                PageContentLine(
                    EnergyBarData(
                        targetEnergy = targetEnergy,
                        consumptionEnergy = consumedEnergy,
                        energyState = energyState
                    ), energyBarBlockHeight
                )
            )

            // ICON

            val iconHeight = sectionGap * 3 + paragraphSpacing
            // A missing energyDensityIconResId falls back to the list icon, which onStart maps to the blue ball
            // bitmap.
            page = createNewPageIfRequired(page, iconHeight)
            // The content is an Int drawable id. drawPage treats any Int content as the energy
            // density icon row.
            page.addLine(
                PageContentLine(day.energyDensityIconResId ?: R.drawable.ic_list_grey_small, iconHeight)
            )

            // SUMMARY

            val addSummaryHeader: (PageContent) -> Unit = { headerPage ->
                headerPage.addLine(
                    PageContentLine(
                        Triple(
                            context.getString(R.string.refcriteria_header_current),
                            context.getString(R.string.refcriteria_middle_of),
                            context.getString(R.string.refcriteria_header_day)
                        ), paragraphSpacing + sectionGap
                    )
                )
            }
            // The column header is added only when at least one section is requested. With a null
            // or empty list, no nutrient rows follow.
            if (!sections.isNullOrEmpty()) {
                page = createNewPageIfRequired(page, paragraphSpacing + sectionGap)
                addSummaryHeader(page)
            }

            // NUTRITION DETAILS

            if (sections != null) {
                // The unit system and the weight-unit adjustment flag are read once per entry and
                // shared by every row in every section below.
                val effectivePreferredUnitSystem = preferences.getUnitSystem(context)
                val adjustWeightUnits = preferences.isAdjustWeightUnits(context)

                // Sections print in the fixed order macros, supplements, minerals, trace elements,
                // vitamins. From here on, each block passes addSummaryHeader to
                // createNewPageIfRequired along with its height; the blocks above this point pass
                // only the height.
                if (sections.contains(AnalysisCollapsableSections.MACROS)) {
                    // A section title block is one title line plus one sectionGap. drawPage draws
                    // its frame down to one sectionGap below the block.
                    val sectionTitleHeight = titleSize + sectionGap
                    page = createNewPageIfRequired(page, sectionTitleHeight, addSummaryHeader)
                    page.addLine(
                        PageContentLine(
                            context.getString(R.string.refcriteria_section_macros),
                            sectionTitleHeight
                        )
                    )
                    // Per-meal entries have no energy breakdown, so their consumption appears here
                    // as a single value with no divider, limit or icon. The stored value is used,
                    // and formatEnergy prints a negative one as zero.
                    if (day.meal != null) {
                        val energyRowHeight = paragraphSpacing + sectionGap
                        page = createNewPageIfRequired(page, energyRowHeight, addSummaryHeader)
                        page.addLine(
                            PageContentLine(
                                SingleNutritionValues(
                                    indentation = 0,
                                    text = context.getString(R.string.display_text_energy),
                                    value1 = formatEnergy(
                                        day.getValue(DaySummaryValueIndices.INDEX_ENERGY),
                                        energyUnit
                                    ),
                                    divider = null,
                                    value2 = null,
                                    unit = energyUnit.toString(),
                                ), energyRowHeight
                            )
                        )
                    }

                    // Purine edition only. The page check runs once before the branch because both
                    // branches add a row of the same height. In both cases the limit gets the
                    // less-than prefix and the icon is the purine state.
                    if (isPurineEdition) {
                        page = createNewPageIfRequired(
                            page, paragraphSpacing + sectionGap, addSummaryHeader
                        )
                        // The purine preference chooses between printing the purine amount and its
                        // uric acid equivalent.
                        if (preferences.isPurine(context)) {
                            page.addLine(
                                createWeightRow(
                                    indentation = 0,
                                    label = context.getString(R.string.display_text_purine),
                                    value = day.getValue(DaySummaryValueIndices.INDEX_PURINE),
                                    limit = day.referenceCalculator.calculator.purine,
                                    originalUnit = FoodValueIndices.INDEX_PURINE.getDefaultWeightUnit(),
                                    allowUnitConversion = adjustWeightUnits,
                                    preferredUnitSystem = effectivePreferredUnitSystem,
                                    isBottomLimitOnly = true,
                                    iconResId = if (day.meal == null) day.referenceCalculator.purine().resourceId else null
                                )
                            )
                        } else {
                            // Value and limit are both passed through PurineConverter.purineToUricAcid
                            // so they stay comparable. The unit stays the purine default unit.
                            page.addLine(
                                createWeightRow(
                                    indentation = 0,
                                    label = context.getString(R.string.display_text_uricacid),
                                    value = PurineConverter.purineToUricAcid(day.getValue(DaySummaryValueIndices.INDEX_PURINE)),
                                    limit = PurineConverter.purineToUricAcid(day.referenceCalculator.calculator.purine),
                                    originalUnit = FoodValueIndices.INDEX_PURINE.getDefaultWeightUnit(),
                                    allowUnitConversion = adjustWeightUnits,
                                    preferredUnitSystem = effectivePreferredUnitSystem,
                                    isBottomLimitOnly = true,
                                    iconResId = if (day.meal == null) day.referenceCalculator.purine().resourceId else null
                                )
                            )
                        }
                    }

                    // This rowHeight is shared by every macro row below. All rows built by the
                    // helpers have this same height.
                    val rowHeight = paragraphSpacing + sectionGap
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    page.addLine(
                        createWeightRow(
                            indentation = 0,
                            label = context.getString(R.string.display_text_fat),
                            value = day.getValue(DaySummaryValueIndices.INDEX_FAT),
                            limit = day.referenceCalculator.calculator.fat,
                            originalUnit = FoodValueIndices.INDEX_FAT.getDefaultWeightUnit(),
                            allowUnitConversion = adjustWeightUnits,
                            preferredUnitSystem = effectivePreferredUnitSystem,
                            isBottomLimitOnly = false,
                            iconResId = if (day.meal == null) day.referenceCalculator.fat().resourceId else null
                        )
                    )
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    // The three fatty acid rows are indented by subEntryIndentation to sit under
                    // fat. drawPage adds the indentation to the measured label width, so a long
                    // indented label moves every value column on that page to the right.
                    page.addLine(
                        createWeightRow(
                            indentation = subEntryIndentation,
                            label = context.getString(R.string.display_text_sfa),
                            value = day.getValue(DaySummaryValueIndices.INDEX_SFA),
                            limit = day.referenceCalculator.calculator.saturatedFat,
                            originalUnit = FoodValueIndices.INDEX_SFA.getDefaultWeightUnit(),
                            allowUnitConversion = adjustWeightUnits,
                            preferredUnitSystem = effectivePreferredUnitSystem,
                            isBottomLimitOnly = true,
                            iconResId = if (day.meal == null) day.referenceCalculator.saturatedFat().resourceId else null
                        )
                    )
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    page.addLine(
                        createWeightRow(
                            indentation = subEntryIndentation,
                            label = context.getString(R.string.display_text_mufa),
                            value = day.getValue(DaySummaryValueIndices.INDEX_MUFA),
                            limit = day.referenceCalculator.calculator.monounsaturatedFat,
                            originalUnit = FoodValueIndices.INDEX_MUFA.getDefaultWeightUnit(),
                            allowUnitConversion = adjustWeightUnits,
                            preferredUnitSystem = effectivePreferredUnitSystem,
                            isBottomLimitOnly = false,
                            iconResId = if (day.meal == null) day.referenceCalculator.monounsaturatedFat().resourceId else null
                        )
                    )
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    page.addLine(
                        createWeightRow(
                            indentation = subEntryIndentation,
                            label = context.getString(R.string.display_text_unsatfat),
                            value = day.getValue(DaySummaryValueIndices.INDEX_PUFA),
                            limit = day.referenceCalculator.calculator.polyunsaturatedFat,
                            originalUnit = FoodValueIndices.INDEX_PUFA.getDefaultWeightUnit(),
                            allowUnitConversion = adjustWeightUnits,
                            preferredUnitSystem = effectivePreferredUnitSystem,
                            isBottomLimitOnly = false,
                            iconResId = if (day.meal == null) day.referenceCalculator.polyunsaturatedFat().resourceId else null
                        )
                    )

                    // Cholesterol is left out in the purine edition. The starch row further down
                    // is left out the same way.
                    if (!isPurineEdition) {
                        page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                        page.addLine(
                            createWeightRow(
                                indentation = 0,
                                label = context.getString(R.string.display_text_cholesterol),
                                value = day.getValue(DaySummaryValueIndices.INDEX_CHOLESTEROL),
                                limit = day.referenceCalculator.calculator.cholesterol,
                                originalUnit = FoodValueIndices.INDEX_CHOLESTEROL.getDefaultWeightUnit(),
                                allowUnitConversion = adjustWeightUnits,
                                preferredUnitSystem = effectivePreferredUnitSystem,
                                isBottomLimitOnly = true,
                                iconResId = if (day.meal == null) day.referenceCalculator.cholesterol().resourceId else null
                            )
                        )
                    }

                    // With fiber counted as carbohydrate, only positive carb and fiber values are
                    // added. Example: carb 180 g and fiber 25 g give 205 g, compared against the
                    // carb limit plus the fiber limit. Carb 180 g with a fiber value of minus 1
                    // gives 180 g. The state icon is then computed with fiber included.
                    if (preferences.isCarbsIncludeFiber(context)) {
                        var currentValue = 0.0
                        if (day.getValue(DaySummaryValueIndices.INDEX_CARB) > 0.0) {
                            currentValue += day.getValue(DaySummaryValueIndices.INDEX_CARB)
                        }
                        if (day.getValue(DaySummaryValueIndices.INDEX_FIBER) > 0.0) {
                            currentValue += day.getValue(DaySummaryValueIndices.INDEX_FIBER)
                        }
                        // The limit is the sum of both reference values, matching the summed
                        // consumption.
                        val limit = day.referenceCalculator.calculator.carb + day.referenceCalculator.calculator.fiber

                        page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                        page.addLine(
                            createWeightRow(
                                indentation = 0,
                                label = context.getString(R.string.display_text_carb),
                                value = currentValue,
                                limit = limit,
                                originalUnit = FoodValueIndices.INDEX_CARB.getDefaultWeightUnit(),
                                allowUnitConversion = adjustWeightUnits,
                                preferredUnitSystem = effectivePreferredUnitSystem,
                                isBottomLimitOnly = false,
                                iconResId = if (day.meal == null) day.referenceCalculator.carbohydrateWithFiber(true).resourceId else null,
                            )
                        )
                    } else {
                        // Without the fiber option, the stored carb value and the plain carb limit
                        // are used, and the filter for non-positive values above does not apply.
                        page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                        page.addLine(
                            createWeightRow(
                                indentation = 0,
                                label = context.getString(R.string.display_text_carb),
                                value = day.getValue(DaySummaryValueIndices.INDEX_CARB),
                                limit = day.referenceCalculator.calculator.carb,
                                originalUnit = FoodValueIndices.INDEX_CARB.getDefaultWeightUnit(),
                                allowUnitConversion = adjustWeightUnits,
                                preferredUnitSystem = effectivePreferredUnitSystem,
                                isBottomLimitOnly = false,
                                iconResId = if (day.meal == null) day.referenceCalculator.carbohydrateWithFiber(false).resourceId else null,
                            )
                        )
                    }

                    if (!isPurineEdition) {
                        page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                        page.addLine(
                            createSimpleWeightRow(
                                indentation = subEntryIndentation,
                                label = context.getString(R.string.display_text_starch),
                                value = day.getValue(DaySummaryValueIndices.INDEX_STARCH),
                                originalUnit = FoodValueIndices.INDEX_STARCH.getDefaultWeightUnit(),
                                allowUnitConversion = adjustWeightUnits,
                                preferredUnitSystem = effectivePreferredUnitSystem
                            )
                        )
                    }
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    page.addLine(
                        createWeightRow(
                            indentation = subEntryIndentation,
                            label = context.getString(R.string.display_text_sugar),
                            value = day.getValue(DaySummaryValueIndices.INDEX_SUGAR),
                            limit = day.referenceCalculator.calculator.sugar,
                            originalUnit = FoodValueIndices.INDEX_SUGAR.getDefaultWeightUnit(),
                            allowUnitConversion = adjustWeightUnits,
                            preferredUnitSystem = effectivePreferredUnitSystem,
                            isBottomLimitOnly = true,
                            iconResId = if (day.meal == null) day.referenceCalculator.sugar().resourceId else null
                        )
                    )
                    // Fructose is indented by twice the sub-entry width, which places it under
                    // sugar; sugar is itself indented under carbohydrates.
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    page.addLine(
                        createSimpleWeightRow(
                            indentation = subEntryIndentation + subEntryIndentation,
                            label = context.getString(R.string.display_text_fructose),
                            value = day.getValue(DaySummaryValueIndices.INDEX_FRUCTOSE),
                            originalUnit = FoodValueIndices.INDEX_FRUCTOSE.getDefaultWeightUnit(),
                            allowUnitConversion = adjustWeightUnits,
                            preferredUnitSystem = effectivePreferredUnitSystem
                        )
                    )
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    page.addLine(
                        createWeightRow(
                            indentation = 0,
                            label = context.getString(R.string.display_text_fiber),
                            value = day.getValue(DaySummaryValueIndices.INDEX_FIBER),
                            limit = day.referenceCalculator.calculator.fiber,
                            originalUnit = FoodValueIndices.INDEX_FIBER.getDefaultWeightUnit(),
                            allowUnitConversion = adjustWeightUnits,
                            preferredUnitSystem = effectivePreferredUnitSystem,
                            isBottomLimitOnly = false,
                            iconResId = if (day.meal == null) day.referenceCalculator.fiber().resourceId else null,
                        )
                    )
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    page.addLine(
                        createWeightRow(
                            indentation = 0,
                            label = context.getString(R.string.display_text_protein),
                            value = day.getValue(DaySummaryValueIndices.INDEX_PROTEIN),
                            limit = day.referenceCalculator.calculator.protein,
                            originalUnit = FoodValueIndices.INDEX_PROTEIN.getDefaultWeightUnit(),
                            allowUnitConversion = adjustWeightUnits,
                            preferredUnitSystem = effectivePreferredUnitSystem,
                            isBottomLimitOnly = false,
                            iconResId = if (day.meal == null) day.referenceCalculator.protein().resourceId else null,
                        )
                    )
                    // The salt preference decides whether sodium is shown as table salt in grams
                    // or as sodium in its default unit. In both cases the icon comes from the
                    // sodium state, so the colour does not change with the display choice.
                    if (preferences.isSalt(context)) {
                        val sodiumValue = day.getValue(DaySummaryValueIndices.INDEX_NATRIUM)
                        // sodium in mg to table salt in g
                        val convertedSaltValue = if (sodiumValue <= 0.0) {
                            0.0
                        } else {
                            // Only positive sodium values go through SaltConverter. The result is
                            // divided by 1000 and handed to createWeightRow with GRAM as its
                            // original unit.
                            SaltConverter.sodiumToSalt(sodiumValue) / 1000.0
                        }
                        // The limit is converted the same way but without the guard for zero or
                        // negative values. Value and limit are therefore in the same unit before
                        // createWeightRow picks a display unit.
                        val saltLimit =
                            SaltConverter.sodiumToSalt(day.referenceCalculator.calculator.sodium) / 1000.0
                        page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                        page.addLine(
                            createWeightRow(
                                indentation = 0,
                                label = context.getString(R.string.display_text_salt),
                                value = convertedSaltValue,
                                limit = saltLimit,
                                originalUnit = WeightUnit.GRAM,
                                allowUnitConversion = adjustWeightUnits,
                                preferredUnitSystem = effectivePreferredUnitSystem,
                                isBottomLimitOnly = false,
                                iconResId = if (day.meal == null) day.referenceCalculator.sodium().resourceId else null,
                            )
                        )
                    } else {
                        page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                        page.addLine(
                            createWeightRow(
                                indentation = 0,
                                label = context.getString(R.string.display_text_natrium),
                                value = day.getValue(DaySummaryValueIndices.INDEX_NATRIUM),
                                limit = day.referenceCalculator.calculator.sodium,
                                originalUnit = FoodValueIndices.INDEX_NATRIUM.getDefaultWeightUnit(),
                                allowUnitConversion = adjustWeightUnits,
                                preferredUnitSystem = effectivePreferredUnitSystem,
                                isBottomLimitOnly = false,
                                iconResId = if (day.meal == null) day.referenceCalculator.sodium().resourceId else null,
                            )
                        )
                    }
                }

                // The supplements section mixes row kinds: a volume row for water, plain
                // SingleNutritionValues rows for points, the index and carbohydrate units, and
                // weight rows for alcohol and oxalic acid. All of them share one row height.
                if (sections.contains(AnalysisCollapsableSections.SUPPLEMENTS)) {
                    val sectionTitleHeight = titleSize + sectionGap
                    page = createNewPageIfRequired(page, sectionTitleHeight, addSummaryHeader)
                    page.addLine(
                        PageContentLine(
                            context.getString(R.string.refcriteria_section_supplements),
                            sectionTitleHeight
                        )
                    )
                    val rowHeight = paragraphSpacing + sectionGap
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    // Water is given in millilitres. createVolumeRow converts both amount and
                    // limit for the preferred system and ignores the weight-unit adjustment flag.
                    page.addLine(
                        createVolumeRow(
                            indentation = 0,
                            label = context.getString(R.string.display_text_water),
                            value = day.getValue(DaySummaryValueIndices.INDEX_WATER),
                            limit = day.referenceCalculator.calculator.water,
                            originalUnit = VolumeUnit.MILLILITER,
                            preferredUnitSystem = effectivePreferredUnitSystem,
                            iconResId = if (day.meal == null) day.referenceCalculator.water().resourceId else null
                        )
                    )
                    // Full edition only. Both numbers are formatted to one decimal and printed
                    // without a unit. The state icon uses the points system from the preferences,
                    // the entry's unclamped training plus job energy, and the assistant energy.
                    if (isFullEdition) {
                        page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                        page.addLine(
                            PageContentLine(
                                SingleNutritionValues(
                                    indentation = 0,
                                    text = context.getString(R.string.display_text_wwpoints),
                                    value1 = DecimalUtils.formatClamped(
                                        day.wwPoints,
                                        1,
                                        false
                                    ),
                                    divider = context.getString(R.string.refcriteria_middle_of),
                                    value2 = DecimalUtils.formatClamped(
                                        day.wwPointsTarget,
                                        1,
                                        false
                                    ),
                                    unit = null,
                                    iconResId = if (day.meal == null) day.referenceCalculator.wwPoints(preferences.getWwPointsSystem(context), day.trainingEnergy + day.jobActivityEnergy, day.assistantEnergy).resourceId else null
                                ),
                                rowHeight
                            )
                        )
                    }
                    // Not printed in the purine edition. The index is printed with two decimals
                    // against the upper limit from MacroRatios.
                    if (!isPurineEdition) {
                        page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                        page.addLine(
                            PageContentLine(
                                SingleNutritionValues(
                                    indentation = 0,
                                    text = context.getString(R.string.display_text_skaldeman),
                                    value1 = DecimalUtils.formatClamped(
                                        day.skaldemanIndex, 2, false
                                    ),
                                    divider = context.getString(R.string.refcriteria_middle_of),
                                    value2 = DecimalUtils.formatClamped(
                                        MacroRatios.getUpperLimit(), 2, false
                                    ),
                                    unit = null,
                                    iconResId = if (day.meal == null) day.referenceCalculator.skaldemanCriteria().resourceId else null
                                ),
                                rowHeight
                            )
                        )
                    }
                    // Carbohydrate units start from carbs, optionally with fiber. When the fiber
                    // option is on, a non-negative fiber value replaces a negative carb value or
                    // is added to a non-negative one. Example: carb 100 g and fiber 20 g give 120
                    // g; carb minus 1 and fiber 20 g give 20 g. Without the option, the stored
                    // carb value is converted as it is.
                    var currentValue = day.getValue(DaySummaryValueIndices.INDEX_CARB)
                    val fiberValue = day.getValue(DaySummaryValueIndices.INDEX_FIBER)
                    if (preferences.isCarbsIncludeFiber(context) && !(fiberValue < 0.0)) {
                        if (currentValue < 0.0) {
                            currentValue = fiberValue
                        } else {
                            currentValue += fiberValue
                        }
                    }
                    // This one flag chooses the converter, the limit field, the label and the unit
                    // string together, so all four stay consistent for a given base.
                    val carbUnitBase10 = preferences.isCarbUnitBase10(context)
                    currentValue = if (carbUnitBase10) {
                        CarbUnitConverter.carbsToCarbUnitsBase10(currentValue)
                    } else {
                        CarbUnitConverter.carbsToCarbUnitsBase12(currentValue)
                    }
                    val referenceValues = day.referenceCalculator.calculator
                    val limitValue =
                        if (carbUnitBase10) referenceValues.carbTenthPortion else referenceValues.carbPortion
                    val formattedCurrentValue = DecimalUtils.formatClamped(currentValue, 1, false)
                    val formattedLimitValue = DecimalUtils.formatClamped(limitValue, 1, false)
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    // This row has no icon and no weight-unit conversion. The unit column holds
                    // the unit string resource for the chosen base.
                    page.addLine(
                        PageContentLine(
                            SingleNutritionValues(
                                indentation = 0,
                                text = context.getString(if (carbUnitBase10) R.string.display_text_ke else R.string.display_text_be),
                                value1 = formattedCurrentValue,
                                divider = context.getString(R.string.refcriteria_middle_of),
                                value2 = formattedLimitValue,
                                unit = if (carbUnitBase10) context.getString(R.string.display_text_ke_unit) else context.getString(
                                    R.string.display_text_be_unit
                                ),
                            ), rowHeight
                        )
                    )
                    // The alcohol limit gets the less-than prefix. Its state is the only one here
                    // computed with the context and the preferences as arguments.
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    page.addLine(
                        createWeightRow(
                            indentation = 0,
                            label = context.getString(R.string.display_text_alcohol),
                            value = day.getValue(DaySummaryValueIndices.INDEX_ALCOHOL),
                            limit = day.referenceCalculator.calculator.alcohol,
                            originalUnit = FoodValueIndices.INDEX_ALCOHOL.getDefaultWeightUnit(),
                            allowUnitConversion = adjustWeightUnits,
                            preferredUnitSystem = effectivePreferredUnitSystem,
                            isBottomLimitOnly = true,
                            iconResId = if (day.meal == null) day.referenceCalculator.alcohol(
                                context, preferences
                            ).resourceId else null,
                        )
                    )
                    // Printed only when the oxalic acid feature was enabled when this printer was
                    // built.
                    if (oxalicAcidEnabled) {
                        page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                        page.addLine(
                            createWeightRow(
                                indentation = 0,
                                label = context.getString(R.string.display_text_oxalic_acid),
                                value = day.getValue(DaySummaryValueIndices.INDEX_OXALIC_ACID),
                                limit = day.referenceCalculator.calculator.oxalicAcid,
                                originalUnit = FoodValueIndices.INDEX_OXALIC_ACID.getDefaultWeightUnit(),
                                allowUnitConversion = adjustWeightUnits,
                                preferredUnitSystem = effectivePreferredUnitSystem,
                                isBottomLimitOnly = true,
                                iconResId = if (day.meal == null) day.referenceCalculator.oxalicAcid().resourceId else null
                            )
                        )
                    }
                }

                // In the purine edition the minerals section is skipped entirely, title included,
                // even when it is requested.
                if (sections.contains(AnalysisCollapsableSections.MINERALS) && !isPurineEdition) {
                    val sectionTitleHeight = titleSize + sectionGap
                    page = createNewPageIfRequired(page, sectionTitleHeight, addSummaryHeader)
                    page.addLine(
                        PageContentLine(
                            context.getString(R.string.refcriteria_section_minerals),
                            sectionTitleHeight
                        )
                    )
                    val rowHeight = paragraphSpacing + sectionGap
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    page.addLine(
                        createWeightRow(
                            indentation = 0,
                            label = context.getString(R.string.display_text_potassium),
                            value = day.getValue(DaySummaryValueIndices.INDEX_POTASSIUM),
                            limit = day.referenceCalculator.calculator.potassium,
                            originalUnit = FoodValueIndices.INDEX_POTASSIUM.getDefaultWeightUnit(),
                            allowUnitConversion = adjustWeightUnits,
                            preferredUnitSystem = effectivePreferredUnitSystem,
                            isBottomLimitOnly = false,
                            iconResId = if (day.meal == null) day.referenceCalculator.potassium().resourceId else null
                        )
                    )
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    page.addLine(
                        createWeightRow(
                            indentation = 0,
                            label = context.getString(R.string.display_text_calcium),
                            value = day.getValue(DaySummaryValueIndices.INDEX_CALCIUM),
                            limit = day.referenceCalculator.calculator.calcium,
                            originalUnit = FoodValueIndices.INDEX_CALCIUM.getDefaultWeightUnit(),
                            allowUnitConversion = adjustWeightUnits,
                            preferredUnitSystem = effectivePreferredUnitSystem,
                            isBottomLimitOnly = false,
                            iconResId = if (day.meal == null) day.referenceCalculator.calcium().resourceId else null
                        )
                    )
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    page.addLine(
                        createWeightRow(
                            indentation = 0,
                            label = context.getString(R.string.display_text_magnesium),
                            value = day.getValue(DaySummaryValueIndices.INDEX_MAGNESIUM),
                            limit = day.referenceCalculator.calculator.magnesium,
                            originalUnit = FoodValueIndices.INDEX_MAGNESIUM.getDefaultWeightUnit(),
                            allowUnitConversion = adjustWeightUnits,
                            preferredUnitSystem = effectivePreferredUnitSystem,
                            isBottomLimitOnly = false,
                            iconResId = if (day.meal == null) day.referenceCalculator.magnesium().resourceId else null
                        )
                    )
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    page.addLine(
                        createWeightRow(
                            indentation = 0,
                            label = context.getString(R.string.display_text_phosphor),
                            value = day.getValue(DaySummaryValueIndices.INDEX_PHOSPHOR),
                            limit = day.referenceCalculator.calculator.phosphorus,
                            originalUnit = FoodValueIndices.INDEX_PHOSPHOR.getDefaultWeightUnit(),
                            allowUnitConversion = adjustWeightUnits,
                            preferredUnitSystem = effectivePreferredUnitSystem,
                            isBottomLimitOnly = false,
                            iconResId = if (day.meal == null) day.referenceCalculator.phosphorus().resourceId else null
                        )
                    )
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    page.addLine(
                        createWeightRow(
                            indentation = 0,
                            label = context.getString(R.string.display_text_chlorine),
                            value = day.getValue(DaySummaryValueIndices.INDEX_CHLORINE),
                            limit = day.referenceCalculator.calculator.chlorine,
                            originalUnit = FoodValueIndices.INDEX_CHLORINE.getDefaultWeightUnit(),
                            allowUnitConversion = adjustWeightUnits,
                            preferredUnitSystem = effectivePreferredUnitSystem,
                            isBottomLimitOnly = false,
                            iconResId = if (day.meal == null) day.referenceCalculator.chlorine().resourceId else null
                        )
                    )
                }

                // The same edition rule as for minerals applies: the purine edition prints neither
                // this title nor its rows.
                if (sections.contains(AnalysisCollapsableSections.TRACE_ELEMENTS) && !isPurineEdition) {
                    val sectionTitleHeight = titleSize + sectionGap
                    page = createNewPageIfRequired(page, sectionTitleHeight, addSummaryHeader)
                    page.addLine(
                        PageContentLine(
                            context.getString(R.string.refcriteria_section_traces),
                            sectionTitleHeight
                        )
                    )
                    val rowHeight = paragraphSpacing + sectionGap
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    page.addLine(
                        createWeightRow(
                            indentation = 0,
                            label = context.getString(R.string.display_text_iron),
                            value = day.getValue(DaySummaryValueIndices.INDEX_IRON),
                            limit = day.referenceCalculator.calculator.iron,
                            originalUnit = FoodValueIndices.INDEX_IRON.getDefaultWeightUnit(),
                            allowUnitConversion = adjustWeightUnits,
                            preferredUnitSystem = effectivePreferredUnitSystem,
                            isBottomLimitOnly = false,
                            iconResId = if (day.meal == null) day.referenceCalculator.iron().resourceId else null
                        )
                    )
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    page.addLine(
                        createWeightRow(
                            indentation = 0,
                            label = context.getString(R.string.display_text_zinc),
                            value = day.getValue(DaySummaryValueIndices.INDEX_ZINC),
                            limit = day.referenceCalculator.calculator.zinc,
                            originalUnit = FoodValueIndices.INDEX_ZINC.getDefaultWeightUnit(),
                            allowUnitConversion = adjustWeightUnits,
                            preferredUnitSystem = effectivePreferredUnitSystem,
                            isBottomLimitOnly = false,
                            iconResId = if (day.meal == null) day.referenceCalculator.zinc().resourceId else null
                        )
                    )
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    page.addLine(
                        createWeightRow(
                            indentation = 0,
                            label = context.getString(R.string.display_text_iodine),
                            value = day.getValue(DaySummaryValueIndices.INDEX_IODINE),
                            limit = day.referenceCalculator.calculator.iodine,
                            originalUnit = FoodValueIndices.INDEX_IODINE.getDefaultWeightUnit(),
                            allowUnitConversion = adjustWeightUnits,
                            preferredUnitSystem = effectivePreferredUnitSystem,
                            isBottomLimitOnly = false,
                            iconResId = if (day.meal == null) day.referenceCalculator.iodine().resourceId else null
                        )
                    )
                }

                // The vitamins title is printed in every edition. In the purine edition only folic
                // acid and vitamin C follow it.
                if (sections.contains(AnalysisCollapsableSections.VITAMINS)) {
                    var rowHeight = titleSize + sectionGap
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    page.addLine(
                        PageContentLine(
                            context.getString(R.string.refcriteria_section_vitamins),
                            rowHeight
                        )
                    )

                    // Vitamins A, D and E are left out in the purine edition, as are the B
                    // vitamins and vitamin K further down.
                    if (!isPurineEdition) {
                        rowHeight = paragraphSpacing + sectionGap
                        page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                        page.addLine(
                            createWeightRow(
                                indentation = 0,
                                label = context.getString(R.string.display_text_vitamin_a),
                                value = day.getValue(DaySummaryValueIndices.INDEX_VITAMIN_A),
                                limit = day.referenceCalculator.calculator.vitaminA,
                                originalUnit = FoodValueIndices.INDEX_VITAMIN_A.getDefaultWeightUnit(),
                                allowUnitConversion = adjustWeightUnits,
                                preferredUnitSystem = effectivePreferredUnitSystem,
                                isBottomLimitOnly = false,
                                iconResId = if (day.meal == null) day.referenceCalculator.vitaminA().resourceId else null
                            )
                        )
                        page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                        page.addLine(
                            createWeightRow(
                                indentation = 0,
                                label = context.getString(R.string.display_text_vitamin_d),
                                value = day.getValue(DaySummaryValueIndices.INDEX_VITAMIN_D),
                                limit = day.referenceCalculator.calculator.vitaminD,
                                originalUnit = FoodValueIndices.INDEX_VITAMIN_D.getDefaultWeightUnit(),
                                allowUnitConversion = adjustWeightUnits,
                                preferredUnitSystem = effectivePreferredUnitSystem,
                                isBottomLimitOnly = false,
                                iconResId = if (day.meal == null) day.referenceCalculator.vitaminD().resourceId else null
                            )
                        )
                        page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                        page.addLine(
                            createWeightRow(
                                indentation = 0,
                                label = context.getString(R.string.display_text_vitamin_e),
                                value = day.getValue(DaySummaryValueIndices.INDEX_VITAMIN_E),
                                limit = day.referenceCalculator.calculator.vitaminE,
                                originalUnit = FoodValueIndices.INDEX_VITAMIN_E.getDefaultWeightUnit(),
                                allowUnitConversion = adjustWeightUnits,
                                preferredUnitSystem = effectivePreferredUnitSystem,
                                isBottomLimitOnly = false,
                                iconResId = if (day.meal == null) day.referenceCalculator.vitaminE().resourceId else null
                            )
                        )
                    }

                    // Folic acid is printed in every edition. When the other vitamins are present,
                    // it sits between vitamin E and vitamin B1.
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    page.addLine(
                        createWeightRow(
                            indentation = 0,
                            label = context.getString(R.string.display_text_folic_acid),
                            value = day.getValue(DaySummaryValueIndices.INDEX_FOLIC_ACID),
                            limit = day.referenceCalculator.calculator.folicAcid,
                            originalUnit = FoodValueIndices.INDEX_FOLIC_ACID.getDefaultWeightUnit(),
                            allowUnitConversion = adjustWeightUnits,
                            preferredUnitSystem = effectivePreferredUnitSystem,
                            isBottomLimitOnly = false,
                            iconResId = if (day.meal == null) day.referenceCalculator.folicAcid().resourceId else null
                        )
                    )
                    if (!isPurineEdition) {
                        page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                        page.addLine(
                            createWeightRow(
                                indentation = 0,
                                label = context.getString(R.string.display_text_vitamin_b1),
                                value = day.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B1),
                                limit = day.referenceCalculator.calculator.vitaminB1,
                                originalUnit = FoodValueIndices.INDEX_VITAMIN_B1.getDefaultWeightUnit(),
                                allowUnitConversion = adjustWeightUnits,
                                preferredUnitSystem = effectivePreferredUnitSystem,
                                isBottomLimitOnly = false,
                                iconResId = if (day.meal == null) day.referenceCalculator.vitaminB1().resourceId else null
                            )
                        )
                        page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                        page.addLine(
                            createWeightRow(
                                indentation = 0,
                                label = context.getString(R.string.display_text_vitamin_b2),
                                value = day.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B2),
                                limit = day.referenceCalculator.calculator.vitaminB2,
                                originalUnit = FoodValueIndices.INDEX_VITAMIN_B2.getDefaultWeightUnit(),
                                allowUnitConversion = adjustWeightUnits,
                                preferredUnitSystem = effectivePreferredUnitSystem,
                                isBottomLimitOnly = false,
                                iconResId = if (day.meal == null) day.referenceCalculator.vitaminB2().resourceId else null
                            )
                        )
                        page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                        page.addLine(
                            createWeightRow(
                                indentation = 0,
                                label = context.getString(R.string.display_text_vitamin_b3),
                                value = day.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B3),
                                limit = day.referenceCalculator.calculator.vitaminB3,
                                originalUnit = FoodValueIndices.INDEX_VITAMIN_B3.getDefaultWeightUnit(),
                                allowUnitConversion = adjustWeightUnits,
                                preferredUnitSystem = effectivePreferredUnitSystem,
                                isBottomLimitOnly = false,
                                iconResId = if (day.meal == null) day.referenceCalculator.vitaminB3().resourceId else null
                            )
                        )
                        page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                        page.addLine(
                            createWeightRow(
                                indentation = 0,
                                label = context.getString(R.string.display_text_vitamin_b5),
                                value = day.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B5),
                                limit = day.referenceCalculator.calculator.vitaminB5,
                                originalUnit = FoodValueIndices.INDEX_VITAMIN_B5.getDefaultWeightUnit(),
                                allowUnitConversion = adjustWeightUnits,
                                preferredUnitSystem = effectivePreferredUnitSystem,
                                isBottomLimitOnly = false,
                                iconResId = if (day.meal == null) day.referenceCalculator.vitaminB5().resourceId else null
                            )
                        )
                        page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                        page.addLine(
                            createWeightRow(
                                indentation = 0,
                                label = context.getString(R.string.display_text_vitamin_b6),
                                value = day.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B6),
                                limit = day.referenceCalculator.calculator.vitaminB6,
                                originalUnit = FoodValueIndices.INDEX_VITAMIN_B6.getDefaultWeightUnit(),
                                allowUnitConversion = adjustWeightUnits,
                                preferredUnitSystem = effectivePreferredUnitSystem,
                                isBottomLimitOnly = false,
                                iconResId = if (day.meal == null) day.referenceCalculator.vitaminB6().resourceId else null
                            )
                        )
                        page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                        page.addLine(
                            createWeightRow(
                                indentation = 0,
                                label = context.getString(R.string.display_text_vitamin_b12),
                                value = day.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B12),
                                limit = day.referenceCalculator.calculator.vitaminB12,
                                originalUnit = FoodValueIndices.INDEX_VITAMIN_B12.getDefaultWeightUnit(),
                                allowUnitConversion = adjustWeightUnits,
                                preferredUnitSystem = effectivePreferredUnitSystem,
                                isBottomLimitOnly = false,
                                iconResId = if (day.meal == null) day.referenceCalculator.vitaminB12().resourceId else null
                            )
                        )
                    }

                    // Vitamin C is printed in every edition, after the B vitamins when those are
                    // present.
                    page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                    page.addLine(
                        createWeightRow(
                            indentation = 0,
                            label = context.getString(R.string.display_text_vitamin_c),
                            value = day.getValue(DaySummaryValueIndices.INDEX_VITAMIN_C),
                            limit = day.referenceCalculator.calculator.vitaminC,
                            originalUnit = FoodValueIndices.INDEX_VITAMIN_C.getDefaultWeightUnit(),
                            allowUnitConversion = adjustWeightUnits,
                            preferredUnitSystem = effectivePreferredUnitSystem,
                            isBottomLimitOnly = false,
                            iconResId = if (day.meal == null) day.referenceCalculator.vitaminC().resourceId else null
                        )
                    )

                    if (!isPurineEdition) {
                        page = createNewPageIfRequired(page, rowHeight, addSummaryHeader)
                        page.addLine(
                            createWeightRow(
                                indentation = 0,
                                label = context.getString(R.string.display_text_vitamin_k),
                                value = day.getValue(DaySummaryValueIndices.INDEX_VITAMIN_K),
                                limit = day.referenceCalculator.calculator.vitaminK,
                                originalUnit = FoodValueIndices.INDEX_VITAMIN_K.getDefaultWeightUnit(),
                                allowUnitConversion = adjustWeightUnits,
                                preferredUnitSystem = effectivePreferredUnitSystem,
                                isBottomLimitOnly = false,
                                iconResId = if (day.meal == null) day.referenceCalculator.vitaminK().resourceId else null
                            )
                        )
                    }
                }
            }

            // NUTRITION WARNING

            if (isWarningRequired) {
                // This Paint has the same size, alignment and colour that drawPage uses for the
                // warning lines, so the text wraps at the width it will be drawn at.
                val testPaint = Paint()
                testPaint.color = Color.BLACK
                testPaint.textSize = paragraphSpacing.toFloat()
                testPaint.textAlign = Paint.Align.LEFT
                // wrapText breaks the warning to fit the width between the margins. The resulting
                // list is stored as the line content, and drawPage prints one element per text
                // line.
                val lines = wrapText(
                    testPaint,
                    context.getString(R.string.refcriteria_nutrition_warning),
                    pageWidth - leftMargin - rightMargin
                )
                // This height must equal what the List branch of drawPage advances: two section
                // gaps, then one text line plus one gap per wrapped line. Example: 3 lines with
                // paragraphSpacing 12 and sectionGap 4 give 16 times 3 plus 8, which is 56.
                val listBlockHeight = (paragraphSpacing + sectionGap) * lines.size + sectionGap * 2
                page = createNewPageIfRequired(page, listBlockHeight)
                page.addLine(PageContentLine(lines, listBlockHeight))

                isWarningRequired = false
            }
        }

        // REMAINING PAGE

        if (!page.isEmpty()) {
            // The last page is stored only if it holds something. For an empty dataList, nothing
            // is stored here.
            pages.add(page)
        }

        // mergePages runs on the finished list, and the count is taken afterwards. The returned
        // number is what mergePages leaves in pages, which is also the list drawPage indexes.
        mergePages()

        return pages.size
    }

    /**
     * Draws one page laid out by countPages. It first measures the widest text of each column on
     * that page and derives fixed x positions for label, current value, divider, limit, unit and
     * icon. It then walks the lines from top to bottom, chooses the drawing from each content's
     * runtime type, and moves down by each block's height.
     */
    override fun drawPage(page: PdfDocument.Page, pageIndex: Int) {
        // An index outside the laid-out pages draws nothing and leaves the canvas blank.
        if (pageIndex >= 0 && pageIndex < pages.size) {
            val canvas = page.canvas
            val pageContent = pages[pageIndex]

            val left = leftMargin.toFloat()
            val right = rightMargin.toFloat()

            // One Paint is reused for all drawing. Each branch resets text size and alignment
            // before drawing, and the energy bar branch sets the colour back to black when it is
            // done.
            val textPaint = Paint()
            textPaint.color = Color.BLACK
            textPaint.textAlign = Paint.Align.LEFT
            textPaint.textSize = paragraphSpacing.toFloat()
            // Widths start at zero, so a column that no line on this page fills takes only its
            // columnSpacing.
            var dividerWidth = 0
            var labelWidth = 0
            var currentValueWidth = 0
            var limitValueWidth = 0
            var unitWidth = 0

            // measure the widest text of every column
            for (pageContentLine in pageContent.lines) {
                // Null content, which is the meal line of a whole-day entry, is not measured.
                val line = pageContentLine.content ?: continue
                // For the header triple only the middle string is measured, as a divider width.
                // Its first and third strings do not widen any column.
                if (line is Triple<*, *, *>) {
                    val textWidth = measureTextWidth(textPaint, line.second as String)
                    if (textWidth > dividerWidth) {
                        dividerWidth = textWidth
                    }
                    continue
                }
                if (line is SingleNutritionValues) {
                    // The measured label width includes the row's indentation, so the
                    // current-value column starts after the widest indented label.
                    val textWidth = measureTextWidth(textPaint, line.text) + line.indentation
                    if (textWidth > labelWidth) {
                        labelWidth = textWidth
                    }
                    if (line.value1 != null) {
                        val valueWidth = measureTextWidth(textPaint, line.value1!!)
                        if (valueWidth > currentValueWidth) {
                            currentValueWidth = valueWidth
                        }
                    }
                    if (line.divider != null) {
                        val valueWidth = measureTextWidth(textPaint, line.divider!!)
                        if (valueWidth > dividerWidth) {
                            dividerWidth = valueWidth
                        }
                    }
                    if (line.value2 != null) {
                        val valueWidth = measureTextWidth(textPaint, line.value2!!)
                        if (valueWidth > limitValueWidth) {
                            limitValueWidth = valueWidth
                        }
                    }
                    if (line.unit != null) {
                        val valueWidth = measureTextWidth(textPaint, line.unit!!)
                        if (valueWidth > unitWidth) {
                            unitWidth = valueWidth
                        }
                    }
                }
            }

            // Column edges are built from left to right from the widest text of each column on
            // this page. Example with leftMargin 36, columnSpacing 10, labelWidth 100,
            // currentValueWidth 30, dividerWidth 20, limitValueWidth 40 and unitWidth 20:
            // currentValueRight is 176, the divider column is 30 wide with its centre at 191,
            // dividerRight is 206, limitValueRight is 246, unitLeft is 256 and iconLeft is 286.
            // Each page is measured only from its own lines, so the columns can sit at different
            // positions on different pages.
            val dividerColumnWidth = dividerWidth + columnSpacing
            // All positions are Int. The label column starts at leftMargin, and each following
            // edge adds the widest text of the previous column plus columnSpacing where the code
            // adds it.
            val currentValueRight = currentValueWidth + (labelWidth + leftMargin + columnSpacing)
            // Integer division, so an odd divider column width such as 31 gives 15, and the centre
            // lands half a point left of the true middle.
            val halfDividerColumn = dividerColumnWidth / 2
            val dividerCenter = currentValueRight + halfDividerColumn
            val dividerRight = dividerColumnWidth + currentValueRight
            val limitValueRight = limitValueWidth + dividerRight
            val unitLeft = columnSpacing + limitValueRight
            // The icon column starts one columnSpacing after the widest unit. Icons are not
            // measured; they are drawn paragraphSpacing wide from this edge.
            val iconLeft = unitWidth + unitLeft + columnSpacing

            // The top of the next block, starting at the top margin. Each branch advances it by
            // the height countPages assigned to the block; the List branch advances by an equal
            // sum instead.
            var currentTop = marginTop.toFloat()

            for (pageBlock in pageContent.lines) {
                val line = pageBlock.content
                val height = pageBlock.height

                // Null content is the meal line of a whole-day entry. The meal label goes at the
                // left margin, and the whole-day text goes where a meal name would stand, half a
                // columnSpacing right of the current-value edge.
                if (line == null) {
                    textPaint.textSize = paragraphSpacing.toFloat()
                    textPaint.textAlign = Paint.Align.LEFT
                    canvas.drawText(
                        context.getText(R.string.add_consumption_meal).toString(),
                        left,
                        currentTop + paragraphSpacing,
                        textPaint
                    )
                    canvas.drawText(
                        context.getString(R.string.meal_wholeday),
                        (columnSpacing / 2 + currentValueRight).toFloat(),
                        currentTop + paragraphSpacing,
                        textPaint
                    )
                    currentTop += height
                } else if (line is Date) {
                    textPaint.textSize = titleSize.toFloat()
                    textPaint.textAlign = Paint.Align.LEFT
                    // The date is formatted by dateFormat in title size and centred across the
                    // full page width. It never starts left of the left margin.
                    val text = dateFormat.format(line, true)
                    val textWidth = measureTextWidth(textPaint, text)
                    canvas.drawText(
                        text,
                        max((pageWidth - textWidth) / 2.0f, left),
                        currentTop + titleSize,
                        textPaint
                    )
                    currentTop += height
                } else if (line is Meal) {
                    textPaint.textSize = paragraphSpacing.toFloat()
                    textPaint.textAlign = Paint.Align.LEFT
                    canvas.drawText(
                        context.getText(R.string.add_consumption_meal).toString(),
                        left,
                        currentTop + paragraphSpacing,
                        textPaint
                    )
                    // The meal name is drawn at the same x as the whole-day text, so both kinds of
                    // entry line up.
                    canvas.drawText(
                        line.name,
                        (columnSpacing / 2 + currentValueRight).toFloat(),
                        currentTop + paragraphSpacing,
                        textPaint
                    )
                    currentTop += height
                } else if (line is EnergyBarData) {
                    textPaint.textSize = paragraphSpacing.toFloat()
                    textPaint.textAlign = Paint.Align.LEFT

                    // multiple is consumption divided by target. A target of zero or less leaves
                    // it at zero, which avoids a division by zero and draws the bar empty.
                    var multiple = 0.0
                    if (line.targetEnergy > 0.0) {
                        multiple = line.consumptionEnergy / line.targetEnergy
                    }

                    // The states map to four colours. The three yellow states share one colour,
                    // the two red states share another, and UNKNOWN uses the bar background
                    // colour.
                    val stateColor = when (line.energyState) {
                        ReferenceCriteriaState.GREEN -> R.color.energy_bar_chart_green
                        ReferenceCriteriaState.YELLOW -> R.color.energy_bar_chart_yellow
                        ReferenceCriteriaState.YELLOW_LOW -> R.color.energy_bar_chart_yellow
                        ReferenceCriteriaState.YELLOW_HIGH -> R.color.energy_bar_chart_yellow
                        ReferenceCriteriaState.RED_LOW -> R.color.energy_bar_chart_red
                        ReferenceCriteriaState.RED_HIGH -> R.color.energy_bar_chart_red
                        ReferenceCriteriaState.UNKNOWN -> R.color.energy_bar_chart_background
                    }
                    val backgroundColor: Int
                    val borderColor: Int

                    // above the target the green part shows the target share of the consumption
                    if (multiple <= 1.0) {
                        // Up to the target, the filled part takes the state colour and the rest is
                        // white. For example, 1500 of 2000 kcal fills 75 percent of the width.
                        backgroundColor = context.getResources().getColor(stateColor, null)
                        borderColor = context.getResources().getColor(android.R.color.white, null)
                    } else {
                        // Example: a 2000 kcal target with 2500 kcal consumed gives multiple 1.25,
                        // which is inverted to 0.8. The green part covers 80 percent of the width,
                        // and the remaining 20 percent is filled with the state colour.
                        multiple = 1.0 / multiple
                        backgroundColor = context.getResources().getColor(
                            R.color.energy_bar_chart_green, null
                        )
                        borderColor = context.getResources().getColor(stateColor, null)
                    }
                    // totalWidth is the width between the margins. Since multiple ends up between
                    // 0 and 1 in both cases, barEnd always lies between the left and right
                    // margins.
                    val totalWidth = pageWidth - left - right
                    textPaint.color = backgroundColor
                    val barEnd = (left + totalWidth * multiple).toFloat()
                    // Both rectangles use the Paint's default fill style, so they are drawn as
                    // solid areas. The outline is added afterwards with separate lines.
                    canvas.drawRect(
                        left,
                        currentTop + sectionGap,
                        barEnd,
                        currentTop + paragraphSpacing + sectionGap,
                        textPaint
                    )
                    textPaint.color = borderColor
                    canvas.drawRect(
                        barEnd,
                        currentTop + sectionGap,
                        pageWidth - right,
                        currentTop + paragraphSpacing + sectionGap,
                        textPaint
                    )

                    // The black outline is drawn after the fills so it stays visible. It has top
                    // and bottom edges across the full width, and vertical lines at both margins
                    // and at barEnd to separate the two parts.
                    textPaint.color = Color.BLACK
                    canvas.drawLine(
                        left,
                        currentTop + sectionGap,
                        pageWidth - right,
                        currentTop + sectionGap,
                        textPaint
                    )
                    canvas.drawLine(
                        left,
                        currentTop + sectionGap,
                        left,
                        currentTop + paragraphSpacing + sectionGap,
                        textPaint
                    )
                    canvas.drawLine(
                        barEnd,
                        currentTop + sectionGap,
                        barEnd,
                        currentTop + paragraphSpacing + sectionGap,
                        textPaint
                    )
                    canvas.drawLine(
                        pageWidth - right,
                        currentTop + sectionGap,
                        pageWidth - right,
                        currentTop + paragraphSpacing + sectionGap,
                        textPaint
                    )
                    canvas.drawLine(
                        left,
                        currentTop + paragraphSpacing + sectionGap,
                        pageWidth - right,
                        currentTop + paragraphSpacing + sectionGap,
                        textPaint
                    )
                    currentTop += height
                } else if (line is Int) {
                    textPaint.textSize = paragraphSpacing.toFloat()
                    textPaint.textAlign = Paint.Align.LEFT
                    // Icons come from bitmaps decoded in onStart. If an icon id has no entry
                    // there, only the text is drawn.
                    val bitmap = iconBitmaps[line]
                    if (bitmap != null) {
                        // iconX works out to currentValueRight, because subtracting half the
                        // divider column from its centre gives back that edge. The icon is
                        // paragraphSpacing square and shifted down by half a section gap.
                        val iconX = dividerCenter - halfDividerColumn
                        val destRect = Rect(
                            iconX,
                            (currentTop + sectionGap / 2.0f).toInt(),
                            iconX + paragraphSpacing,
                            (currentTop + paragraphSpacing + sectionGap / 2.0f).toInt()
                        )
                        canvas.drawBitmap(bitmap, null, destRect, textPaint)
                    }
                    canvas.drawText(
                        context.getText(R.string.display_text_energy_density).toString(),
                        left,
                        currentTop + paragraphSpacing,
                        textPaint
                    )
                    currentTop += height
                } else if (line is Triple<*, *, *>) {
                    // The header triple is drawn into the same columns as the nutrient rows. The
                    // first string is right-aligned to the current-value edge, the second is
                    // centred on the divider, and the third is left-aligned at the divider's right
                    // edge, where the limit column starts.
                    textPaint.textSize = paragraphSpacing.toFloat()
                    textPaint.textAlign = Paint.Align.RIGHT
                    canvas.drawText(
                        line.first.toString(),
                        currentValueRight.toFloat(),
                        currentTop + paragraphSpacing,
                        textPaint
                    )
                    textPaint.textAlign = Paint.Align.CENTER
                    canvas.drawText(
                        line.second.toString(),
                        dividerCenter.toFloat(),
                        currentTop + paragraphSpacing,
                        textPaint
                    )
                    textPaint.textAlign = Paint.Align.LEFT
                    canvas.drawText(
                        line.third.toString(),
                        dividerRight.toFloat(),
                        currentTop + paragraphSpacing,
                        textPaint
                    )
                    currentTop += height
                } else if (line is String) {
                    // countPages adds plain strings only as section titles, so any String content
                    // here is drawn as a framed title.
                    textPaint.textSize = titleSize.toFloat()
                    textPaint.textAlign = Paint.Align.LEFT
                    canvas.drawText(
                        line, left, currentTop + titleSize, textPaint
                    )

                    // frame around the section title
                    canvas.drawLine(
                        left - sectionGap,
                        currentTop + sectionGap,
                        pageWidth - right + sectionGap,
                        currentTop + sectionGap,
                        textPaint
                    )
                    // The frame reaches one sectionGap outside both margins and is shifted down by
                    // sectionGap. Setting currentTop to bottom advances by the block height
                    // like the other branches.
                    val bottom = currentTop + height
                    canvas.drawLine(
                        left - sectionGap,
                        currentTop + sectionGap,
                        left - sectionGap,
                        bottom + sectionGap,
                        textPaint
                    )
                    canvas.drawLine(
                        pageWidth - right + sectionGap,
                        currentTop + sectionGap,
                        pageWidth - right + sectionGap,
                        bottom + sectionGap,
                        textPaint
                    )
                    canvas.drawLine(
                        left - sectionGap,
                        bottom + sectionGap,
                        pageWidth - right + sectionGap,
                        bottom + sectionGap,
                        textPaint
                    )
                    currentTop = bottom
                } else if (line is SingleNutritionValues) {
                    textPaint.textSize = paragraphSpacing.toFloat()
                    textPaint.textAlign = Paint.Align.LEFT
                    // The label starts at leftMargin plus the row's indentation. The value columns
                    // are shared by all rows on the page, so only the label moves with
                    // indentation.
                    canvas.drawText(
                        line.text,
                        (line.indentation + leftMargin).toFloat(),
                        currentTop + paragraphSpacing,
                        textPaint
                    )

                    // Each column is drawn only when its field is non-null. Current and limit
                    // values are right-aligned to their column's right edge, the divider is
                    // centred, and the unit is left-aligned.
                    if (line.value1 != null) {
                        textPaint.textAlign = Paint.Align.RIGHT
                        canvas.drawText(
                            line.value1!!, currentValueRight.toFloat(), currentTop + paragraphSpacing, textPaint
                        )
                    }
                    if (line.divider != null) {
                        textPaint.textAlign = Paint.Align.CENTER
                        canvas.drawText(
                            line.divider!!, dividerCenter.toFloat(), currentTop + paragraphSpacing, textPaint
                        )
                    }
                    if (line.value2 != null) {
                        textPaint.textAlign = Paint.Align.RIGHT
                        canvas.drawText(
                            line.value2!!, limitValueRight.toFloat(), currentTop + paragraphSpacing, textPaint
                        )
                    }
                    if (line.unit != null) {
                        textPaint.textAlign = Paint.Align.LEFT
                        canvas.drawText(
                            line.unit!!, unitLeft.toFloat(), currentTop + paragraphSpacing, textPaint
                        )
                    }
                    if (line.iconResId != null) {
                        textPaint.textAlign = Paint.Align.LEFT
                        // State icons come from stateBitmaps, keyed by the state's resourceId. The
                        // energy density icons in iconBitmaps are not used for nutrient rows.
                        val bitmap = stateBitmaps[line.iconResId!!]
                        if (bitmap != null) {
                            val destRect = Rect(
                                iconLeft,
                                (currentTop + sectionGap / 2.0f).toInt(),
                                paragraphSpacing + iconLeft,
                                (currentTop + paragraphSpacing + sectionGap / 2.0f).toInt()
                            )
                            canvas.drawBitmap(bitmap, null, destRect, textPaint)
                        }
                    }
                    currentTop += height
                } else if (line is List<*>) {
                    textPaint.textSize = paragraphSpacing.toFloat()
                    textPaint.textAlign = Paint.Align.LEFT
                    // The List branch advances currentTop itself: two section gaps, then one line
                    // plus one gap per string, instead of adding the block height. This sum equals
                    // the height countPages computed for the warning, so the two must change
                    // together.
                    currentTop += sectionGap * 2
                    for (value in line) {
                        canvas.drawText(
                            value.toString(), left, currentTop + paragraphSpacing, textPaint
                        )
                        currentTop += paragraphSpacing + sectionGap
                    }
                } else {
                    // ignore
                }
            }
        }
    }

    /**
     * Drops the layout and the decoded bitmaps when printing ends, then lets the superclass
     * finish. A later drawPage call would find no pages and draw nothing.
     */
    override fun onFinish() {
        pages.clear()
        iconBitmaps.clear()
        stateBitmaps.clear()

        super.onFinish()
    }

    /**
     * Decodes the bitmaps that drawPage looks up. BitmapFactory.decodeResource returns null when a
     * resource cannot be decoded, so each map gets only the bitmaps that decoded, and drawPage
     * leaves out any icon without an entry.
     */
    override fun onStart() {
        super.onStart()

        val greenBall = BitmapFactory.decodeResource(
            context.getResources(), R.drawable.bullet_ball_glass_green
        )
        if (greenBall != null) {
            iconBitmaps[R.drawable.bullet_ball_glass_green] = greenBall
        }
        val yellowBall = BitmapFactory.decodeResource(
            context.getResources(), R.drawable.bullet_ball_glass_yellow
        )
        if (yellowBall != null) {
            iconBitmaps[R.drawable.bullet_ball_glass_yellow] = yellowBall
        }
        val redBall =
            BitmapFactory.decodeResource(context.getResources(), R.drawable.bullet_ball_glass_red)
        if (redBall != null) {
            iconBitmaps[R.drawable.bullet_ball_glass_red] = redBall
        }
        val blueBall =
            BitmapFactory.decodeResource(context.getResources(), R.drawable.bullet_ball_glass_blue)
        if (blueBall != null) {
            // the default list icon is drawn as a blue ball
            iconBitmaps[R.drawable.ic_list_grey_small] = blueBall
        }

        // load the icons of all reference criteria states
        for (state in ReferenceCriteriaState.entries) {
            // Each state's icon is decoded and stored under its resourceId. Any iconResId a row
            // takes from a state's resourceId then finds its bitmap, provided decoding succeeded.
            val stateBitmap =
                BitmapFactory.decodeResource(context.getResources(), state.resourceId)
            if (stateBitmap != null) {
                stateBitmaps[state.resourceId] = stateBitmap
            }
        }
    }

    /**
     * The print title is the file name passed to the constructor.
     */
    override val title: String
        get() = fileName
}
