/*
 * Lays out a printable diary and draws it as PDF pages for the Android print framework. countPages
 * walks the dated entries in order and packs them into PageContent pages, storing a height for
 * each line, with a fresh page at each job activity; it returns the page count once mergePages has
 * run. drawPage then renders one page in two passes over the same lines. The first pass draws the
 * icons, the right-hand values and the boxed rows, and the second draws the left text column, cut
 * to the room the widest value leaves. onStart fills the icon and name caches that drawPage reads,
 * and onFinish empties them together with the page list.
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

import app.counting.NutrientFormatter
import app.nutrition.SaltConverter
import app.nutrition.CarbUnitConverter
import app.nutrition.PurineConverter
import app.print.PageContent
import app.print.PageContentLine
import app.print.PdfPrintAdapter

import export.DatedEntry
import export.ExportConsumption
import export.ExportJobActivity
import export.ExportMeal
import export.ExportTraining

import java.util.Date

import org.calnenia.android.common.util.LocaleUtil
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.AmountType
import org.calnenia.ccnf.common.io.data.FoodValueIndices
import org.calnenia.ccnf.common.io.data.Moods
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus
import org.calnenia.ccnf.common.io.data.VolumeUnit
import org.calnenia.ccnf.common.io.data.WeightUnit
import org.calnenia.ccnf.common.io.prefs.EnergyUnit
import org.calnenia.ccnf.common.io.prefs.MealPresets
import org.calnenia.ccnf.common.io.prefs.UnitSystem
import org.calnenia.ccnf.common.logic.myday.DisplayProperty

import app.dataload.DecimalUtils
import app.dataload.UnitConverter

/**
 * Android Print Framework adapter for diary export.
 */
class DiaryPrintAdapter(
    context: Context,
    private val appContext: ICcnfAppContext,
    private val displayProperty: DisplayProperty,
    private val fileName: String,
    private val items: List<DatedEntry>,
) : PdfPrintAdapter(context) {

    /**
     * Mood bitmaps keyed by mood id, filled in onStart and read when an activity line is drawn; an
     * id with no entry simply draws no icon.
     */
    private val moodIcons = LinkedHashMap<Int, Bitmap>()
    /**
     * Job activity names keyed by the parsed rate id, with the first letter lowercased; an id
     * missing here falls back to the unknown-name string when drawn.
     */
    private val jobActivityNames = LinkedHashMap<Int, String>()
    /**
     * Bitmaps keyed by drawable id: the green, yellow and red balls and the runner under their own
     * ids, and the blue ball under the list icon's id, so a consumption whose trafficLightResId is
     * that list icon draws the blue ball.
     */
    private val iconBitmaps = LinkedHashMap<Int, Bitmap>()

    /**
     * Each line is given the height that drawPage will later advance by, and
     * createNewPageIfRequired is passed that height before every add, so the layout here and the
     * drawing there stay in step.
     */
    override fun countPages(printAttributes: PrintAttributes): Int {
        // Clearing first makes a repeated call rebuild the list instead of appending to the pages
        // from an earlier call.
        pages.clear()
        var currentPage = PageContent(pageHeight, marginTop, marginBottom)

        // Comment of the latest job activity, held back so that it prints after all of that
        // activity's entries: just before the next activity's page break, or at the end.
        var activityComment: PageContentLine? = null

        for (item in items) {
            when (item) {
                is ExportJobActivity -> {
                    // Flushes the previous activity's held comment onto the page that holds its
                    // entries. A heading line of bodyFontSize + sectionGap comes first, using the
                    // note label with its colons replaced by spaces, then the comment block, and
                    // room for both is asked for in one call.
                    if (activityComment != null) {
                        val yAdd = bodyFontSize + sectionGap
                        currentPage = createNewPageIfRequired(currentPage, yAdd + activityComment.measureHeight())
                        currentPage.addLine(PageContentLine(
                            context.getString(R.string.add_training_text_note).replace(':', ' '), yAdd))
                        currentPage.addLine(activityComment)
                        activityComment = null
                    }
                    // Each job activity starts a new page, so every page opens with a date and its
                    // activity line; a page that is still empty is reused rather than pushed
                    // blank.
                    if (!currentPage.isEmpty()) {
                        pages.add(currentPage)
                        currentPage = PageContent(pageHeight, marginTop, marginBottom)
                    }
                    // An entry without a date is headed with the current date and time.
                    val date = item.date ?: Date()
                    val yAddDate = paragraphSpacing + sectionGap
                    currentPage.addLine(PageContentLine(date, yAddDate))

                    // The activity row is as tall as the mood icon plus a gap, which matches the
                    // icon square that drawPage draws at that position.
                    val yAddComment = getIconSize() + sectionGap
                    currentPage.addLine(PageContentLine(item, yAddComment))

                    // When splitLines gives null, no comment is held. Otherwise the block height
                    // is one paragraphSpacing + sectionGap per line, the same step drawPage uses:
                    // with paragraphSpacing 12 and sectionGap 3, three lines take 45.
                    val commentLines = splitLines(item.comment)
                    if (commentLines != null) {
                        activityComment = PageContentLine(commentLines,
                            commentLines.size * (paragraphSpacing + sectionGap))
                    }
                }

                is ExportConsumption -> {
                    // A consumption row holds a name line and a caption line, so its height is
                    // paragraphSpacing + captionGap plus two section gaps; with sample values 12,
                    // 9 and 3 that is 27.
                    val yAddFood = paragraphSpacing + captionGap + sectionGap + sectionGap
                    currentPage = createNewPageIfRequired(currentPage, yAddFood)
                    currentPage.addLine(PageContentLine(item, yAddFood))
                }

                is ExportTraining -> {
                    // Training rows get the same total as consumption rows, yAddTraining plus one
                    // more sectionGap, so both kinds of row use the same vertical layout in
                    // drawPage.
                    val yAddTraining = paragraphSpacing + captionGap + sectionGap
                    currentPage = createNewPageIfRequired(currentPage, yAddTraining + sectionGap)
                    currentPage.addLine(PageContentLine(item, yAddTraining + sectionGap))
                }

                is ExportMeal -> {
                    // Meal summary rows are a single boxed line of body text with a gap.
                    val yAddMeal = sectionGap + bodyFontSize
                    currentPage = createNewPageIfRequired(currentPage, yAddMeal)
                    currentPage.addLine(PageContentLine(item, yAddMeal))
                }
            }
        }

        // Flushes the comment held for the last activity, since no following activity did it.
        if (activityComment != null) {
            val yAdd = bodyFontSize + sectionGap
            currentPage = createNewPageIfRequired(currentPage, yAdd + activityComment.measureHeight())
            currentPage.addLine(PageContentLine(
                context.getString(R.string.add_training_text_note).replace(':', ' '), yAdd))
            currentPage.addLine(activityComment)
        }

        // The final page is pushed only if something was added to it.
        if (!currentPage.isEmpty()) {
            pages.add(currentPage)
        }

        // The count is read after mergePages, so it matches whatever page list that call leaves
        // behind.
        mergePages()
        return pages.size
    }

    /**
     * Draws one page laid out by countPages; an index outside the list draws nothing. Preferences
     * are read again for every page, and positions advance by each line's stored height.
     */
    override fun drawPage(page: PdfDocument.Page, pageNumber: Int) {
        if (pageNumber < 0 || pageNumber >= pages.size) return

        val canvas = page.canvas
        val pageContent = pages[pageNumber]
        val left = leftMargin
        val right = rightMargin

        // One Paint serves every draw call, so each branch sets textSize and textAlign itself
        // before it draws.
        val paint = Paint().apply { color = Color.BLACK }

        // Load preferences
        val prefs = appContext.preferences
        val unitSystem = prefs.getUnitSystem(context)
        val energyUnit = prefs.getEnergyUnit(context)
        val carbsIncludeFiber = prefs.isCarbsIncludeFiber(context)
        val adjustWeightUnits = prefs.isAdjustWeightUnits(context)
        val useCarbUnits = prefs.isCarbUnitBase10(context)
        val salt = prefs.isSalt(context)
        // Purine labels apply only in the purine edition with the preference on; otherwise
        // formatPurineMass converts purine values to uric acid.
        val purine = CcnfEdition.PURINE == appContext.edition && prefs.isPurine(context)
        val oxalicAcidFeatureEnabled = prefs.isOxalicAcidFeatureEnabled(context)
        // These ids are compared with entries below. In weight/volume mode the two energy food ids
        // show "---", and the sport id shows "---" in non-energy modes and leaves out the duration
        // in the caption.
        val fakeExpressEnergyFoodId = appContext.fakeExpressEnergyFoodId
        val fakeExpressEnergyLegacyId = appContext.fakeExpressLegacyEnergyFoodId
        val fakeExpressSportId = appContext.fakeExpressSportId
        val garmeRaSportId = appContext.garmeRaSportId
        // A meal row whose name equals this localized string is the training summary, and it shows
        // energy or duration instead of food values.
        val trainingsName = context.getString(R.string.meal_summary_trainings)

        // The liquids meal name is known only with the ON_MEALS preset and an index inside the
        // meals list; in any other case it is null, and no meal is shown as a volume.
        val mealConfig = prefs.getMealConfig(context)
        val mealNumberForLiquids = mealConfig.liquidsPreferMealNumber
        val liquidsMealName: String? = when (mealConfig.preset) {
            MealPresets.ON_MEALS -> {
                if (mealNumberForLiquids in 0 until mealConfig.meals.size) {
                    mealConfig.meals[mealNumberForLiquids].name
                } else null
            }
            else -> null
        }

        // First pass: draw dates, icons and values, measure the value column width
        var maxConsumptionColumnWidth = 0f
        // Both passes start at marginTop and add the same stored heights, so the left text drawn
        // in the second pass lands on the rows drawn here.
        var currentY = marginTop.toFloat()

        for (content in pageContent.lines) {
            val contentObj = content.content
            val consumptionYAdd = content.height

            when (contentObj) {
                is Date -> {
                    paint.textSize = titleSize.toFloat()
                    paint.textAlign = Paint.Align.LEFT
                    // The date is centred but never starts left of the left margin: with pageWidth
                    // 595 and a text width of 200 it starts at 197.5.
                    val text = dateFormat.format(contentObj, true)
                    val textWidth = measureTextWidth(paint, text)
                    canvas.drawText(text,
                        Math.max((pageWidth - textWidth) / 2f, left.toFloat()),
                        currentY + titleSize, paint)
                    currentY += consumptionYAdd
                }

                is ExportJobActivity -> {
                    paint.textSize = paragraphSpacing.toFloat()
                    paint.textAlign = Paint.Align.LEFT

                    // The mood icon is a getIconSize() square flush with the right margin, with
                    // its top at currentY.
                    val moodBitmap = moodIcons[contentObj.moodId]
                    var textYAdd = 0
                    if (moodBitmap != null) {
                        val iconDst = Rect(
                            (pageWidth - right - getIconSize()).toInt(),
                            currentY.toInt(),
                            (pageWidth - right).toInt(),
                            (currentY + getIconSize()).toInt()
                        )
                        canvas.drawBitmap(moodBitmap, null, iconDst, paint)
                        // Centres the label on the icon. With paragraphSpacing 12 the baseline
                        // drops by (16 - 12) / 2 = 2, using integer division.
                        textYAdd = (getIconSize() - paragraphSpacing) / 2
                    }

                    // The rate id is narrowed to Int to match the keys that onStart parsed.
                    val jobActivityName = jobActivityNames[contentObj.jobActivityRateId.toInt()]
                        ?: context.getString(R.string.display_unknown_food_name)
                    canvas.drawText(
                        "${context.getText(R.string.list_consumptions_jobactivity_text)} $jobActivityName",
                        left.toFloat(), currentY + paragraphSpacing + textYAdd, paint)

                    currentY += consumptionYAdd
                }

                is ExportConsumption -> {
                    // The row top is captured once so that the icon and the value are placed from
                    // the same reference.
                    val consumptionYAddY = currentY
                    // This text remains when weight/volume mode meets one of the express energy
                    // food ids.
                    var consumptionText = "---"
                    if (displayProperty.isWeightOrVolume) {
                        if (contentObj.foodId != fakeExpressEnergyFoodId && contentObj.foodId != fakeExpressEnergyLegacyId) {
                            val sb = StringBuilder()

                            // Any amount type other than GRAMS is treated as a volume in
                            // milliliters.
                            if (AmountType.GRAMS == contentObj.amountType) {
                                // With adjustment on, pickWeightUnit chooses among the consumption
                                // weight units of the unit system; otherwise the metric system
                                // uses grams and every other system uses ounces.
                                val weightUnit = if (adjustWeightUnits) {
                                    val unit = UnitConverter.pickWeightUnit(contentObj.amount, WeightUnit.GRAM,
                                        *WeightUnit.getWeightUnitsForConsumption(unitSystem))
                                    unit
                                } else {
                                    if (UnitSystem.METRIC == unitSystem) WeightUnit.GRAM else WeightUnit.OUNCE
                                }
                                val amount = UnitConverter.convertWeight(contentObj.amount, WeightUnit.GRAM, weightUnit)
                                sb.append(DecimalUtils.format(amount, 1, false) + ' ')
                                sb.append(weightUnit.toString())
                            } else {
                                val volumeUnit = if (adjustWeightUnits) {
                                    val unit = UnitConverter.pickVolumeUnit(contentObj.amount, VolumeUnit.MILLILITER,
                                        *VolumeUnit.getVolumeUnitsForConsumption(unitSystem))
                                    unit
                                } else {
                                    // Without adjustment, imperial and US get their own fluid
                                    // ounce, and every other system stays in milliliters.
                                    when (unitSystem) {
                                        UnitSystem.IMPERIAL -> VolumeUnit.IM_FLUID_OUNCE
                                        UnitSystem.US -> VolumeUnit.US_FLUID_OUNCE
                                        else -> VolumeUnit.MILLILITER
                                    }
                                }
                                val amount = UnitConverter.convertVolume(contentObj.amount, VolumeUnit.MILLILITER, volumeUnit)
                                sb.append(DecimalUtils.format(amount, 1, false) + ' ')
                                sb.append(volumeUnit.toString())
                            }

                            consumptionText = sb.toString()
                        }
                    } else if (displayProperty.isWwPoints) {
                        consumptionText = formatWwPoints(contentObj.wwPoints)
                    } else if (displayProperty.isBe) {
                        // Fiber is added only when the preference is on and the fiber value is not
                        // negative, and a negative carb value counts as missing. So 20 carbs with
                        // 5 fiber give 25, while -1 carbs with 5 fiber give 5.
                        var carbs = contentObj.getValue(FoodValueIndices.INDEX_CARB)
                        val fiber = contentObj.getValue(FoodValueIndices.INDEX_FIBER)
                        if (carbsIncludeFiber && !(fiber < 0)) {
                            carbs = if (carbs < 0) fiber else carbs + fiber
                        }
                        // The base-10 preference chooses the converter, and a negative result
                        // prints as an empty string.
                        consumptionText = formatOptionalDecimal(
                            if (useCarbUnits)
                                CarbUnitConverter.carbsToCarbUnitsBase10(carbs)
                            else
                                CarbUnitConverter.carbsToCarbUnitsBase12(carbs))
                    } else if (displayProperty.isSkaldeman) {
                        consumptionText = formatSkaldemanValue(contentObj.skaldeman)
                    } else {
                        // Energy, water, sodium and purine get their own unit handling; every
                        // other nutrient prints as a mass in its default unit, drawing on the
                        // nutrient-unit list when adjustment is on.
                        val foodValueIndex = displayProperty.foodValueIndex
                        val value = contentObj.getValue(foodValueIndex)
                        consumptionText = when (foodValueIndex) {
                            FoodValueIndices.INDEX_ENERGY -> formatEnergy(value, energyUnit)
                            FoodValueIndices.INDEX_WATER -> formatVolume(value, VolumeUnit.MILLILITER, adjustWeightUnits, unitSystem)
                            FoodValueIndices.INDEX_NATRIUM -> formatSodium(value,
                                foodValueIndex.defaultWeightUnit, salt, adjustWeightUnits, unitSystem)
                            FoodValueIndices.INDEX_PURINE -> formatPurineMass(value,
                                foodValueIndex.defaultWeightUnit, purine, adjustWeightUnits, unitSystem)
                            else -> formatMass(value, foodValueIndex.defaultWeightUnit, false, adjustWeightUnits, unitSystem)
                        }
                    }

                    paint.textSize = paragraphSpacing.toFloat()
                    paint.textAlign = Paint.Align.LEFT
                    // The traffic-light icon sits in a column paragraphSpacing wide at the left
                    // margin, level with the value baseline; nothing is drawn when the id has no
                    // loaded bitmap.
                    val trafficLightId = contentObj.trafficLightResId
                    val bitmap = iconBitmaps[trafficLightId]
                    if (bitmap != null) {
                        val dst = Rect(
                            left,
                            (consumptionYAddY + captionGap / 2f).toInt(),
                            left + paragraphSpacing,
                            (consumptionYAddY + paragraphSpacing + captionGap / 2f + sectionGap).toInt()
                        )
                        canvas.drawBitmap(bitmap, null, dst, paint)
                    }

                    // Width is measured at the paragraphSpacing size the value is drawn at, so the
                    // second pass can narrow the name column to fit.
                    val textWidth = measureTextWidth(paint, consumptionText).toFloat()
                    if (textWidth > maxConsumptionColumnWidth) {
                        maxConsumptionColumnWidth = textWidth
                    }

                    // Values are right-aligned at the right margin, with the baseline
                    // paragraphSpacing + captionGap / 2 + sectionGap below the row top.
                    paint.textAlign = Paint.Align.RIGHT
                    canvas.drawText(consumptionText, pageWidth - right.toFloat(),
                        consumptionYAddY + paragraphSpacing + captionGap / 2f + sectionGap, paint)

                    currentY += consumptionYAdd
                }

                is ExportTraining -> {
                    val trainingText: String
                    // Only the exact ENERGY display shows training energy; every other mode shows
                    // the duration, or "---" for the express sport id.
                    if (displayProperty == DisplayProperty.ENERGY) {
                        trainingText = formatEnergy(contentObj.energy, energyUnit)
                    } else {
                        if (contentObj.sportId == fakeExpressSportId) {
                            trainingText = "---"
                        } else {
                            trainingText = formatDuration(contentObj.duration)
                        }
                    }

                    // The runner icon uses the same box the traffic light uses in consumption
                    // rows.
                    val runnerBitmap = iconBitmaps[R.drawable.runner_gray]
                    if (runnerBitmap != null) {
                        paint.textSize = paragraphSpacing.toFloat()
                        paint.textAlign = Paint.Align.LEFT
                        val dst = Rect(
                            left,
                            (currentY + captionGap / 2f).toInt(),
                            left + paragraphSpacing,
                            (currentY + paragraphSpacing + captionGap / 2f + sectionGap).toInt()
                        )
                        canvas.drawBitmap(runnerBitmap, null, dst, paint)
                    }

                    paint.textSize = paragraphSpacing.toFloat()
                    val textWidth = measureTextWidth(paint, trainingText).toFloat()
                    if (textWidth > maxConsumptionColumnWidth) {
                        maxConsumptionColumnWidth = textWidth
                    }
                    paint.textAlign = Paint.Align.RIGHT
                    canvas.drawText(trainingText, pageWidth - right.toFloat(),
                        currentY + paragraphSpacing + captionGap / 2f + sectionGap, paint)

                    currentY += consumptionYAdd
                }

                is ExportMeal -> {
                    // The training summary meal is recognised only by its localized name; its
                    // value is energy or duration, following the same ENERGY check as training
                    // rows.
                    val nameText: String = if (trainingsName == contentObj.name) {
                        if (displayProperty == DisplayProperty.ENERGY) {
                            formatEnergy(contentObj.energy, energyUnit)
                        } else {
                            formatDuration(contentObj.duration)
                        }
                    } else {
                        if (displayProperty.isWeightOrVolume) {
                            // In weight/volume mode the liquids meal shows as a volume, and every
                            // other meal shows as a mass with the nutrient flag set to true.
                            if (liquidsMealName != null && liquidsMealName == contentObj.name)
                                formatVolume(contentObj.amount, VolumeUnit.MILLILITER, adjustWeightUnits, unitSystem)
                            else
                                formatMass(contentObj.amount, WeightUnit.GRAM, true, adjustWeightUnits, unitSystem)
                        } else if (displayProperty.isWwPoints) {
                            formatWwPoints(contentObj.wwPoints)
                        } else if (displayProperty.isBe) {
                            // Same carb-plus-fiber rule as consumption rows, applied to the meal
                            // totals.
                            var carbsKcal = contentObj.getValue(FoodValueIndices.INDEX_CARB)
                            val fiberKcal = contentObj.getValue(FoodValueIndices.INDEX_FIBER)
                            if (carbsIncludeFiber && !(fiberKcal < 0)) {
                                carbsKcal = if (carbsKcal < 0) fiberKcal else carbsKcal + fiberKcal
                            }
                            formatOptionalDecimal(
                                if (useCarbUnits)
                                    CarbUnitConverter.carbsToCarbUnitsBase10(carbsKcal)
                                else
                                    CarbUnitConverter.carbsToCarbUnitsBase12(carbsKcal))
                        } else if (displayProperty.isSkaldeman) {
                            formatSkaldemanValue(contentObj.skaldeman)
                        } else {
                            // Unlike consumption rows, a negative meal value is clamped to 0, so
                            // the meal still shows a number rather than an empty string.
                            val value = contentObj.getValue(displayProperty.foodValueIndex).let {
                                if (it < 0) 0.0 else it
                            }
                            when (displayProperty.foodValueIndex) {
                                FoodValueIndices.INDEX_ENERGY -> formatEnergy(value, energyUnit)
                                FoodValueIndices.INDEX_NATRIUM -> formatSodium(value,
                                    displayProperty.foodValueIndex.defaultWeightUnit, salt, adjustWeightUnits, unitSystem)
                                FoodValueIndices.INDEX_WATER -> formatVolume(value, VolumeUnit.MILLILITER, adjustWeightUnits, unitSystem)
                                FoodValueIndices.INDEX_PURINE -> formatPurineMass(value,
                                    displayProperty.foodValueIndex.defaultWeightUnit, purine, adjustWeightUnits, unitSystem)
                                else -> formatMass(value, displayProperty.foodValueIndex.defaultWeightUnit, false, adjustWeightUnits, unitSystem)
                            }
                        }
                    }

                    // The meal name is drawn left in body size, and the value right-aligned on the
                    // same baseline.
                    paint.textSize = bodyFontSize.toFloat()
                    paint.textAlign = Paint.Align.LEFT
                    canvas.drawText(contentObj.name, left.toFloat(), currentY + bodyFontSize, paint)

                    val textWidth = measureTextWidth(paint, nameText).toFloat()
                    if (textWidth > maxConsumptionColumnWidth) {
                        maxConsumptionColumnWidth = textWidth
                    }
                    paint.textAlign = Paint.Align.RIGHT
                    canvas.drawText(nameText, pageWidth - right.toFloat(),
                        currentY + bodyFontSize, paint)

                    // Boxes the row, reaching sectionGap beyond both margins. The top edge is
                    // drawn at the old currentY; after the advance come the two sides and the
                    // bottom edge, all offset by strokeWidth.
                    canvas.drawLine((left - sectionGap).toFloat(), currentY + strokeWidth,
                        (pageWidth - right + sectionGap).toFloat(), currentY + strokeWidth, paint)
                    currentY += consumptionYAdd
                    canvas.drawLine((left - sectionGap).toFloat(), currentY - consumptionYAdd + strokeWidth,
                        (left - sectionGap).toFloat(), currentY + strokeWidth, paint)
                    canvas.drawLine((pageWidth - right + sectionGap).toFloat(),
                        currentY - consumptionYAdd + strokeWidth,
                        (pageWidth - right + sectionGap).toFloat(), currentY + strokeWidth, paint)
                    canvas.drawLine((left - sectionGap).toFloat(), currentY + strokeWidth,
                        (pageWidth - right + sectionGap).toFloat(), currentY + strokeWidth, paint)
                }

                is String -> {
                    // String lines are the comment headings added by countPages, drawn in the same
                    // boxed style as meal rows.
                    paint.textSize = bodyFontSize.toFloat()
                    paint.textAlign = Paint.Align.LEFT
                    canvas.drawText(contentObj, left.toFloat(), currentY + bodyFontSize, paint)
                    canvas.drawLine((left - sectionGap).toFloat(), currentY + strokeWidth,
                        (pageWidth - right + sectionGap).toFloat(), currentY + strokeWidth, paint)
                    currentY += consumptionYAdd
                    canvas.drawLine((left - sectionGap).toFloat(), currentY - consumptionYAdd + strokeWidth,
                        (left - sectionGap).toFloat(), currentY + strokeWidth, paint)
                    canvas.drawLine((pageWidth - right + sectionGap).toFloat(),
                        currentY - consumptionYAdd + strokeWidth,
                        (pageWidth - right + sectionGap).toFloat(), currentY + strokeWidth, paint)
                    canvas.drawLine((left - sectionGap).toFloat(), currentY + strokeWidth,
                        (pageWidth - right + sectionGap).toFloat(), currentY + strokeWidth, paint)
                }

                is List<*> -> {
                    // Comment lines step by paragraphSpacing + sectionGap, the per-line height
                    // countPages gave the block, so currentY ends where the stored height would
                    // put it.
                    paint.textSize = paragraphSpacing.toFloat()
                    paint.textAlign = Paint.Align.LEFT
                    var commentY = currentY
                    for (line in contentObj) {
                        canvas.drawText(line.toString(), left.toFloat(), commentY + paragraphSpacing, paint)
                        commentY += paragraphSpacing + sectionGap
                    }
                    currentY = commentY
                }

                // null entries take no space
                null -> {}

                else -> currentY += consumptionYAdd
            }
        }

        // Second pass: text column (name/comment)
        currentY = marginTop.toFloat()
        // Room for the left text is the page width minus both margins, the icon column, the indent
        // and the widest value on this page. For example, 595 - 40 - 40 - 12 - 8 - 60 = 435,
        // truncated to Int.
        val consumptionTextWidthLimit = (pageWidth - left - right - paragraphSpacing - indent - maxConsumptionColumnWidth).toInt()

        for (content in pageContent.lines) {
            val contentObj = content.content
            val consumptionYAdd = content.height

            when (contentObj) {
                is Date, is ExportJobActivity -> {
                    // Dates and activities were fully drawn in the first pass, so here they only
                    // advance the position.
                    currentY += consumptionYAdd
                }

                is ExportConsumption -> {
                    // The caption is built from the stored nutrient values, the amount and the
                    // comment, with the same unit preferences the value column used.
                    val consumptionHeaderText = NutrientFormatter.formatValues(appContext.edition,
                        contentObj.values, contentObj.amount, contentObj.amountType, energyUnit,
                        carbsIncludeFiber, adjustWeightUnits, unitSystem, contentObj.comment,
                        purine, oxalicAcidFeatureEnabled)

                    paint.textSize = paragraphSpacing.toFloat()
                    paint.textAlign = Paint.Align.LEFT
                    // The name is drawn at paragraphSpacing size, shifted right past the icon
                    // column and the indent, and cut to the width limit.
                    canvas.drawText(
                        truncateToWidth(paint, contentObj.name, consumptionTextWidthLimit),
                        (left + paragraphSpacing + indent).toFloat(),
                        currentY + paragraphSpacing, paint)

                    // The caption uses the smaller captionGap size on the row's second line.
                    paint.textSize = captionGap.toFloat()
                    paint.textAlign = Paint.Align.LEFT
                    canvas.drawText(
                        truncateToWidth(paint, consumptionHeaderText, consumptionTextWidthLimit),
                        (left + paragraphSpacing + indent).toFloat(),
                        currentY + paragraphSpacing + captionGap + sectionGap, paint)

                    currentY += consumptionYAdd
                }

                is ExportTraining -> {
                    // Synced entries get the Google Health label in their title, except for the
                    // garmeRaSportId sport.
                    var trainingTitle = contentObj.name
                    if (contentObj.sportId != garmeRaSportId &&
                        SecondaryServerStatus.GOOGLE_HEALTH_SYNCED == contentObj.secServerStatus) {
                        trainingTitle = trainingTitle +
                            " (${context.getString(R.string.google_health_sport_name)})"
                    }

                    val sb = StringBuilder()
                    // The duration is left out only for the express sport, and only when that id
                    // is positive.
                    if (fakeExpressSportId <= 0L || contentObj.sportId != fakeExpressSportId) {
                        sb.append(formatDuration(contentObj.duration))
                        sb.append(", ")
                    }
                    sb.append(formatEnergy(contentObj.energy, energyUnit))

                    val comment = contentObj.comment
                    // A non-blank comment goes after a separator, with its line breaks flattened
                    // so it stays on the single caption line.
                    if (comment != null && !comment.isBlank()) {
                        sb.append(" | ")
                        sb.append(comment.replace('\n', ' '))
                    }

                    paint.textSize = paragraphSpacing.toFloat()
                    paint.textAlign = Paint.Align.LEFT
                    canvas.drawText(
                        truncateToWidth(paint, trainingTitle, consumptionTextWidthLimit),
                        (left + paragraphSpacing + indent).toFloat(),
                        currentY + paragraphSpacing, paint)

                    paint.textSize = captionGap.toFloat()
                    paint.textAlign = Paint.Align.LEFT
                    canvas.drawText(
                        truncateToWidth(paint, sb.toString(), consumptionTextWidthLimit),
                        (left + paragraphSpacing + indent).toFloat(),
                        currentY + paragraphSpacing + captionGap + sectionGap, paint)

                    currentY += consumptionYAdd
                }

                is String, is List<*> -> {
                    currentY += consumptionYAdd
                }

                is ExportMeal -> {
                    currentY += consumptionYAdd
                }

                // null entries take no space
                null -> {}

                else -> currentY += consumptionYAdd
            }
        }
    }

    /**
     * Drops the page layout and all three caches before the base class finishes, so a later
     * onStart fills them again from scratch.
     */
    override fun onFinish() {
        pages.clear()
        moodIcons.clear()
        jobActivityNames.clear()
        iconBitmaps.clear()
        super.onFinish()
    }

    /**
     * Fills the caches that drawPage reads, after the base class has started.
     */
    override fun onStart() {
        super.onStart()

        // Load bitmaps for traffic lights, running icon, etc.; the blue ball is stored under the list icon's id
        for ((resId, key) in arrayOf(
            R.drawable.bullet_ball_glass_green to R.drawable.bullet_ball_glass_green,
            R.drawable.bullet_ball_glass_yellow to R.drawable.bullet_ball_glass_yellow,
            R.drawable.bullet_ball_glass_red to R.drawable.bullet_ball_glass_red,
            R.drawable.bullet_ball_glass_blue to R.drawable.ic_list_grey_small,
            R.drawable.runner_gray to R.drawable.runner_gray
        )) {
            // decodeResource can return null; such icons are left out of the map, and drawPage
            // then skips them.
            val bitmap = BitmapFactory.decodeResource(context.resources, resId)
            if (bitmap != null) iconBitmaps[key] = bitmap
        }

        // Load mood icons
        for (mood in Moods.entries) {
            val bitmap = BitmapFactory.decodeResource(context.resources, mood.iconId)
            // Keyed by mood id, the same key that drawPage looks up with ExportJobActivity.moodId.
            if (bitmap != null) moodIcons[mood.id] = bitmap
        }

        // Load job activity names
        val ids = context.resources.getStringArray(R.array.jobactivityrateids)
        val names = context.resources.getStringArray(R.array.jobactivityrates)
        // Ids and names are parallel arrays and are used only when their lengths match; an id that
        // does not parse as an Int skips its entry.
        if (ids.size == names.size) {
            val locale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY)
            for (i in ids.indices) {
                try {
                    val id = ids[i].toInt()
                    val rawName = names[i]
                    // Only the first character is lowercased, in the display locale, so "Walking"
                    // becomes "walking" after the activity label in drawPage.
                    jobActivityNames[id] = rawName.substring(0, 1).lowercase(locale) + rawName.substring(1)
                } catch (e: NumberFormatException) {
                    // Ignore invalid entries
                }
            }
        }

        // Load nutrient names
        if (!NutrientFormatter.isNamesLoaded()) {
            // The names are handed to NutrientFormatter only when it reports none loaded; the
            // sodium and purine labels follow the salt and purine preferences at that moment.
            val map = HashMap<FoodValueIndices, String>()
            map[FoodValueIndices.INDEX_ENERGY] = context.getString(R.string.browse_nutritionname_energy)
            map[FoodValueIndices.INDEX_PROTEIN] = context.getString(R.string.browse_nutritionname_protein)
            map[FoodValueIndices.INDEX_CARB] = context.getString(R.string.browse_nutritionname_carb)
            map[FoodValueIndices.INDEX_SUGAR] = context.getString(R.string.browse_nutritionname_sugar)
            map[FoodValueIndices.INDEX_FAT] = context.getString(R.string.browse_nutritionname_fat)
            map[FoodValueIndices.INDEX_SFA] = context.getString(R.string.browse_nutritionname_sfa)
            map[FoodValueIndices.INDEX_MUFA] = context.getString(R.string.browse_nutritionname_mufa)
            map[FoodValueIndices.INDEX_PUFA] = context.getString(R.string.browse_nutritionname_unsatfat)
            map[FoodValueIndices.INDEX_CHOLESTEROL] = context.getString(R.string.browse_nutritionname_cholesterol)
            map[FoodValueIndices.INDEX_FIBER] = context.getString(R.string.browse_nutritionname_fiber)
            if (appContext.preferences.isSalt(context)) {
                map[FoodValueIndices.INDEX_NATRIUM] = context.getString(R.string.browse_nutritionname_salt)
            } else {
                map[FoodValueIndices.INDEX_NATRIUM] = context.getString(R.string.browse_nutritionname_natrium)
            }
            map[FoodValueIndices.INDEX_WATER] = context.getString(R.string.browse_nutritionname_water)
            map[FoodValueIndices.INDEX_ALCOHOL] = context.getString(R.string.browse_nutritionname_alcohol)
            map[FoodValueIndices.INDEX_POTASSIUM] = context.getString(R.string.browse_nutritionname_potassium)
            map[FoodValueIndices.INDEX_CALCIUM] = context.getString(R.string.browse_nutritionname_calcium)
            map[FoodValueIndices.INDEX_IRON] = context.getString(R.string.browse_nutritionname_iron)
            map[FoodValueIndices.INDEX_IODINE] = context.getString(R.string.browse_nutritionname_iodine)
            map[FoodValueIndices.INDEX_MAGNESIUM] = context.getString(R.string.browse_nutritionname_magnesium)
            map[FoodValueIndices.INDEX_ZINC] = context.getString(R.string.browse_nutritionname_zinc)
            map[FoodValueIndices.INDEX_VITAMIN_A] = context.getString(R.string.browse_nutritionname_vitamin_a)
            map[FoodValueIndices.INDEX_VITAMIN_E] = context.getString(R.string.browse_nutritionname_vitamin_e)
            map[FoodValueIndices.INDEX_FOLIC_ACID] = context.getString(R.string.browse_nutritionname_folic_acid)
            map[FoodValueIndices.INDEX_VITAMIN_B1] = context.getString(R.string.browse_nutritionname_vitamin_b1)
            map[FoodValueIndices.INDEX_VITAMIN_B2] = context.getString(R.string.browse_nutritionname_vitamin_b2)
            map[FoodValueIndices.INDEX_VITAMIN_B3] = context.getString(R.string.browse_nutritionname_vitamin_b3)
            map[FoodValueIndices.INDEX_VITAMIN_B6] = context.getString(R.string.browse_nutritionname_vitamin_b6)
            map[FoodValueIndices.INDEX_VITAMIN_B12] = context.getString(R.string.browse_nutritionname_vitamin_b12)
            map[FoodValueIndices.INDEX_VITAMIN_C] = context.getString(R.string.browse_nutritionname_vitamin_c)
            map[FoodValueIndices.INDEX_VITAMIN_D] = context.getString(R.string.browse_nutritionname_vitamin_d)
            map[FoodValueIndices.INDEX_CHLORINE] = context.getString(R.string.browse_nutritionname_chlorine)
            map[FoodValueIndices.INDEX_PHOSPHOR] = context.getString(R.string.browse_nutritionname_phosphor)
            map[FoodValueIndices.INDEX_VITAMIN_K] = context.getString(R.string.browse_nutritionname_vitamin_k)
            map[FoodValueIndices.INDEX_FRUCTOSE] = context.getString(R.string.browse_nutritionname_fructose)
            map[FoodValueIndices.INDEX_STARCH] = context.getString(R.string.browse_nutritionname_starch)
            map[FoodValueIndices.INDEX_VITAMIN_B5] = context.getString(R.string.browse_nutritionname_vitamin_b5)
            map[FoodValueIndices.INDEX_OXALIC_ACID] = context.getString(R.string.browse_nutritionname_oxalic_acid)
            if (CcnfEdition.PURINE == appContext.edition && appContext.preferences.isPurine(context)) {
                map[FoodValueIndices.INDEX_PURINE] = context.getString(R.string.browse_nutritionname_purine)
            } else {
                map[FoodValueIndices.INDEX_PURINE] = context.getString(R.string.browse_nutritionname_uricacid)
            }
            NutrientFormatter.setNameMap(context, map)
        }
    }

    /**
     * The print job title is the file name passed to the constructor.
     */
    override val title: String get() = fileName

    // ---- private helpers ----

    private fun getIconSize(): Int = 16

    /**
     * Negative values print as an empty string; all others print with one decimal.
     */
    private fun formatOptionalDecimal(value: Double): String =
        if (value < 0) "" else DecimalUtils.format(value, 1, false)

    /**
     * Energy is taken as kcal, converted to the chosen unit and printed with no decimals. The sign
     * is handled apart so that the minus uses the localized string: -3.2 gives that minus before
     * the number, while -0.4 gets no minus.
     */
    private fun formatEnergy(energy: Double, energyUnit: EnergyUnit): String {
        var v = energy
        var neg = ""
        if (v < 0) {
            v = -v
            // values that round to zero get no minus sign
            if (v >= 0.5) {
                neg = context.getString(R.string.refcriteria_minus)
            }
        }
        val converted = UnitConverter.convertEnergy(v, EnergyUnit.KCAL, energyUnit)
        return "$neg${DecimalUtils.format(converted, 0, false)} ${energyUnit}"
    }

    /**
     * Minutes become H:MM with the minutes zero-padded, followed by the duration unit, so 95 gives
     * 1:35 and 7 gives 0:07; zero or negative gives an empty string.
     */
    private fun formatDuration(duration: Int): String {
        val sb = StringBuilder()
        if (duration > 0) {
            val hours = duration / 60
            val minutes = duration % 60
            sb.append(hours)
            sb.append(':')
            if (minutes < 10) sb.append('0')
            sb.append(minutes)
            sb.append(' ')
            sb.append(context.getString(R.string.add_training_text_durationunits))
        }
        return sb.toString()
    }

    /**
     * Negative values print as "---", all others with two decimals.
     */
    private fun formatSkaldemanValue(value: Double): String =
        if (value < 0) "---" else DecimalUtils.format(value, 2, false)

    /**
     * Negative amounts give an empty string. With adjustment on, the flag chooses the candidate
     * list, consumption units when true and nutrient units when false; the amount is then
     * converted from unit into the chosen unit and printed with one decimal.
     */
    private fun formatMass(amount: Double, unit: WeightUnit, nutrient: Boolean,
                          adjustSuggestedWeightUnit: Boolean, unitSystem: UnitSystem): String {
        val sb = StringBuilder()
        if (amount >= 0) {
            val displayedWeightUnit: WeightUnit
            if (adjustSuggestedWeightUnit) {
                val suggested = if (nutrient) {
                    WeightUnit.getWeightUnitsForConsumption(unitSystem)
                } else {
                    WeightUnit.getWeightUnitsForNutrient(unitSystem)
                }
                displayedWeightUnit = UnitConverter.pickWeightUnit(amount, unit, *suggested)
            } else {
                displayedWeightUnit = unit
            }
            sb.append(DecimalUtils.format(UnitConverter.convertWeight(amount, unit, displayedWeightUnit), 1, false))
            sb.append(' ')
            sb.append(displayedWeightUnit.toString())
        }
        return sb.toString()
    }

    /**
     * Same scheme as formatMass but for volumes, always taking the nutrient volume units as
     * candidates.
     */
    private fun formatVolume(amount: Double, unit: VolumeUnit, adjustSuggestedVolumeUnit: Boolean,
                            unitSystem: UnitSystem): String {
        val sb = StringBuilder()
        if (amount >= 0) {
            val displayedVolumeUnit: VolumeUnit
            if (adjustSuggestedVolumeUnit) {
                displayedVolumeUnit = UnitConverter.pickVolumeUnit(amount, unit,
                    *VolumeUnit.getVolumeUnitsForNutrient(unitSystem))
            } else {
                displayedVolumeUnit = unit
            }
            sb.append(DecimalUtils.format(UnitConverter.convertVolume(amount, unit, displayedVolumeUnit), 1, false))
            sb.append(' ')
            sb.append(displayedVolumeUnit.toString())
        }
        return sb.toString()
    }

    /**
     * Sodium becomes salt first when asked, and the sign check applies to that result. Without
     * adjustment, salt always shows in grams and sodium in its given unit, and either way the
     * value is converted from weightUnit.
     */
    private fun formatSodium(amount: Double, weightUnit: WeightUnit, displayAsSalt: Boolean,
                            adjustSuggestedWeightUnit: Boolean, unitSystem: UnitSystem): String {
        var actualAmount = amount
        if (displayAsSalt) {
            actualAmount = SaltConverter.sodiumToSalt(actualAmount)
        }
        val sb = StringBuilder()
        if (actualAmount >= 0) {
            val displayedWeightUnit: WeightUnit
            if (adjustSuggestedWeightUnit) {
                displayedWeightUnit = UnitConverter.pickWeightUnit(actualAmount, weightUnit,
                    *WeightUnit.getWeightUnitsForNutrient(unitSystem))
            } else if (displayAsSalt) {
                displayedWeightUnit = WeightUnit.GRAM
            } else {
                displayedWeightUnit = weightUnit
            }
            sb.append(DecimalUtils.format(UnitConverter.convertWeight(actualAmount, weightUnit, displayedWeightUnit), 1, false))
            sb.append(' ')
            sb.append(displayedWeightUnit.toString())
        }
        return sb.toString()
    }

    /**
     * Purine is converted to uric acid unless purine display is on; the result is then formatted
     * like a nutrient mass.
     */
    private fun formatPurineMass(amount: Double, unit: WeightUnit, purine: Boolean,
                                adjustSuggestedWeightUnit: Boolean, unitSystem: UnitSystem): String {
        var actualAmount = amount
        if (!purine) {
            actualAmount = PurineConverter.purineToUricAcid(actualAmount)
        }
        val sb = StringBuilder()
        if (actualAmount >= 0) {
            val displayedWeightUnit: WeightUnit
            if (adjustSuggestedWeightUnit) {
                val suggestedUnits = WeightUnit.getWeightUnitsForNutrient(unitSystem)
                displayedWeightUnit = UnitConverter.pickWeightUnit(actualAmount, unit, *suggestedUnits)
            } else {
                displayedWeightUnit = unit
            }
            sb.append(DecimalUtils.format(UnitConverter.convertWeight(actualAmount, unit, displayedWeightUnit), 1, false))
            sb.append(' ')
            sb.append(displayedWeightUnit.toString())
        }
        return sb.toString()
    }

    /**
     * Negative points print as an empty string; all others print with one decimal.
     */
    private fun formatWwPoints(wwPoints: Double): String =
        if (wwPoints < 0) "" else DecimalUtils.format(wwPoints, 1, false)
}
