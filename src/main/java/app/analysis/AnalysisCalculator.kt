/*
 * Builds the data for a daily analysis chart that sets what was eaten against a computed reference
 * value, plus the summaries shown beside it. showAnalysis runs its loads in a fixed order: body
 * weights, diet assistant events, consumptions and trainings (on a newly started thread), job
 * activities, then nutrition summaries. Each load is nested inside the previous callback's
 * onSuccess because later steps need earlier results. The innermost callback walks every day of
 * the range, turns consumptions into bars and reference criteria into a line, and rescales both
 * into one fitting unit. It then hands a CombinedData and an AnalysisDetails to the caller's
 * ChartLoadCallback. The private helpers cut records down to one calendar day, look up weights
 * with a 75 kg fallback and map the display property to its reference number.
 */
package app.analysis

import android.content.DialogInterface
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

import energy2.JobActivityEnergy
import energy2.NutritionSummarizer
import energy2.ReferenceCriteriaTable
import energy2.TrainingStatistics
import energy2.WeightAverages

import app.counting.TrafficLightIcons
import app.myday.MacroRatios
import app.nutrition.SaltConverter
import app.nutrition.PurineConverter

import activity.EnergyRates

import app.dataload.BodyWeightLoader
import app.dataload.DietAssistantEvents
import app.dataload.UnitConverter

import java.util.Calendar
import java.util.TreeMap

import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.util.DateFormatUtil
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.DateUtil
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity
import org.calnenia.ccnf.common.gui.util.NoDecimalPlaceValueFormatter
import org.calnenia.ccnf.common.gui.util.SingleDecimalPlaceValueFormatter
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.data.Consumption
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates
import org.calnenia.ccnf.common.io.data.EventDietAssistant
import org.calnenia.ccnf.common.io.data.FoodValueIndices
import org.calnenia.ccnf.common.io.data.JobActivity
import org.calnenia.ccnf.common.io.data.JobActivityRate
import org.calnenia.ccnf.common.io.data.StatisticsSummary
import org.calnenia.ccnf.common.io.data.Training
import org.calnenia.ccnf.common.io.data.WeightUnit
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.io.prefs.EnergyUnit
import org.calnenia.ccnf.common.io.prefs.Meal
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem
import org.calnenia.ccnf.common.logic.myday.DisplayProperty

/**
 * Holds no fields, so each showAnalysis call keeps all its state in local values captured by its
 * nested callbacks, and separate calls share no data.
 */
class AnalysisCalculator {

    /**
     * Starts loading for the inclusive range startDate..endDate and returns at once, before any
     * data arrives; the result comes only through callback.onSuccess. dialog may be null; it is
     * dismissed when the chain completes, is cancelled or fails. When a checked step finds the
     * activity finishing, the chain stops silently, and neither the callback nor the dialog is
     * touched. selectedMeal goes to the traffic-light icon and summary code, and to the training
     * summary only when the meal config applies meals to trainings.
     */
    fun showAnalysis(
            callback: ChartLoadCallback,
            activity: AbstractDbAccessingActivity,
            dialog: DialogInterface?,
            selectedMeal: Meal?, displayProp: DisplayProperty,
            startDate: DateNoTime, endDate: DateNoTime) {
        // Day-label formatter handed to DateFormatUtil.formatDate for every label on the x axis.
        val dateFormat = ShortDateWithDayOfWeekFormat(activity)
        // Adding one below makes the range inclusive: a difference of 6 gives a 7-day period, and
        // equal dates give daysInPeriod 1. That single-day case is tested by loadBodyWeights,
        // loadDietAssistants, the line-circle setting and the summary start date.
        val dayDifference = DateUtil.getDateDifferenceInDays(startDate.toDate(),
                endDate.toDate())
        val daysInPeriod = dayDifference + 1
        // Most preferences are read once here, before any loading, and captured by the nested
        // callbacks. Values read from prefs later in the chain, such as water-from-liquids and
        // chart text size, reflect the state at that later point.
        val prefs: CcnfPreferences = activity.appContext.preferences
        val mealConfig = prefs.getMealConfig(activity)
        val energyUnit = prefs.getEnergyUnit(activity)
        val weightUnitSystem = prefs.getUnitSystem(activity)
        val carbsIncludeFiber = prefs.isCarbsIncludeFiber(activity)
        val carbUnitBase10 = prefs.isCarbUnitBase10(activity)
        val salt = prefs.isSalt(activity)
        val purine = prefs.isPurine(activity)
        val wwPointsSystem = prefs.getWwPointsSystem(activity)
        // Controls whether numbers are drawn on bars and line points, and also switches on the
        // line's circles.
        val displayValues = prefs.displayAnalysisValueNumbers(activity)
        val oxalicAcidTrafficLightEnabled = prefs.isOxalicAcidTrafficLight(activity)
        val ccnfEdition = activity.appContext.edition
        val dataAccess = activity.appContext.dataAccess

        // Colour and legend label of the reference line are chosen before loading. BE, weight or
        // volume and WW points draw black with the plain recommendation string, and Skaldeman gets
        // the fallback colour and the recommendation_min string. Among food values, saturated fat,
        // cholesterol, sugar, fructose, starch, alcohol and oxalic acid get the default colour and
        // the recommendation_max string, and all others draw black with the plain string.
        val seriesColor: Int
        val lineLabel: String
        if (displayProp.isBe || displayProp.isWeightOrVolume
                || displayProp.isWwPoints) {
            seriesColor = ChartColors.seriesColorBlack
            lineLabel = activity.getString(R.string.refcriteria_chart_recommendation)
        } else if (displayProp.isSkaldeman) {
            seriesColor = ChartColors.seriesColorFallback
            lineLabel = activity.getString(R.string.refcriteria_chart_recommendation_min)
        } else {
            val index = displayProp.foodValueIndex
            when (index) {
                FoodValueIndices.INDEX_SFA,
                FoodValueIndices.INDEX_CHOLESTEROL,
                FoodValueIndices.INDEX_SUGAR,
                FoodValueIndices.INDEX_FRUCTOSE,
                FoodValueIndices.INDEX_STARCH,
                FoodValueIndices.INDEX_ALCOHOL,
                FoodValueIndices.INDEX_OXALIC_ACID -> {
                    seriesColor = ChartColors.seriesColorDefault
                    lineLabel = activity.getString(R.string.refcriteria_chart_recommendation_max)
                }
                else -> {
                    seriesColor = ChartColors.seriesColorBlack
                    lineLabel = activity.getString(R.string.refcriteria_chart_recommendation)
                }
            }
        }

        // Step one: body weights for the range. The whole rest of the chain runs inside this
        // onSuccess because relevantBodyWeight and the per-day weights feed the training, job
        // activity, diet assistant and reference calculations.
        this.loadBodyWeights(activity, startDate, endDate, daysInPeriod,
                object : IDataAccessCallback<Map<DateNoTime, BodyWeight>> {

                    // Returns false here and in every nested callback. On success, the dialog
                    // dismissal is posted to the main Looper explicitly instead of depending on
                    // which thread delivers the result.
                    override fun callOnSuccessFromUiThread(): Boolean {
                        return false
                    }

                    override fun onSuccess(bodyWeights: Map<DateNoTime, BodyWeight>?) {
                        // When the activity is already finishing, stops without dismissing the
                        // dialog or calling the caller's callback, because there is no screen left
                        // to update.
                        if (activity.isFinishing) {
                            return
                        }
                        // One weight for the whole range, used for the consumption/training load,
                        // the job activity summary and AnalysisDetails; per-day weights are looked
                        // up separately inside the day loop.
                        val relevantBodyWeight = weightForPeriod(bodyWeights, startDate,
                                endDate, daysInPeriod)

                        // Step two: diet assistant events keyed by day, needed in the day loop to
                        // shift each day's energy reference.
                        loadDietAssistants(activity, startDate, endDate, daysInPeriod,
                                object : IDataAccessCallback<Map<DateNoTime, EventDietAssistant>> {

                                    override fun callOnSuccessFromUiThread(): Boolean {
                                        return false
                                    }

                                    override fun onSuccess(
                                            eventDietAssistants: Map<DateNoTime, EventDietAssistant>?) {

                                        // Step three's callback receives consumptions and
                                        // trainings mixed in one list and, on success, goes on to
                                        // load job activities.
                                        val consumptionTrainingCallback = object : IDataAccessCallback<List<IIdProvider>> {

                                            override fun callOnSuccessFromUiThread(): Boolean {
                                                return false
                                            }

                                            override fun onSuccess(result: List<IIdProvider>) {
                                                if (activity.isFinishing) {
                                                    return
                                                }
                                                // Splits the mixed list by runtime type; entries
                                                // that are neither Consumption nor Training are
                                                // dropped.
                                                val consumptions = ArrayList<Consumption>()
                                                val trainings = ArrayList<Training>()
                                                for (idProvider in result) {
                                                    if (idProvider is Consumption) {
                                                        consumptions.add(idProvider)
                                                    } else if (idProvider is Training) {
                                                        trainings.add(idProvider)
                                                    }
                                                }

                                                // One traffic-light icon for all consumptions of the
                                                // range, computed here and only passed through
                                                // AnalysisDetails.
                                                val consumptionsIconResId =
                                                        TrafficLightIcons.getConsumptionsIconResId(consumptions,
                                                                mealConfig, selectedMeal, ccnfEdition, oxalicAcidTrafficLightEnabled)

                                                // The selected meal reaches the training summary
                                                // only when the meal config applies meals to
                                                // trainings; otherwise null is passed as the filter.
                                                val filter = if (mealConfig.isApplyToTrainings) {
                                                    selectedMeal
                                                } else {
                                                    null
                                                }
                                                // Summary over the range's trainings. It takes the
                                                // per-day bodyWeights map rather than the single
                                                // relevantBodyWeight.
                                                val trainingStatisticsSummary = TrainingStatistics.createSummary(
                                                        activity, startDate, endDate,
                                                        mealConfig, filter,
                                                        trainings, bodyWeights, prefs)
                                                // Step four's callback: job activities for the
                                                // range, which are needed both for the range summary
                                                // and for each day's activity energy in the loop.
                                                val jobActivityCallback = object : IDataAccessCallback<List<JobActivity>> {
                                                    override fun callOnSuccessFromUiThread(): Boolean {
                                                        return false
                                                    }

                                                    override fun onSuccess(jobActivities: List<JobActivity>?) {
                                                        if (activity.isFinishing) {
                                                            return
                                                        }

                                                        // Job activity summary for the range, built from
                                                        // relevantBodyWeight together with the per-day
                                                        // weights map.
                                                        val jobActivityStatisticsSummary = JobActivityEnergy.buildStatisticsSummary(
                                                                activity,
                                                                relevantBodyWeight,
                                                                startDate, endDate,
                                                                bodyWeights, jobActivities)

                                                        // Step five: nutrition summaries for the range. This
                                                        // instance only loads; the day loop creates its own
                                                        // instance for per-day values.
                                                        val nutritionSummarizer = NutritionSummarizer()
                                                        nutritionSummarizer.loadSummaries(activity, activity.appContext as ICcnfAppContext,
                                                                object : IDataAccessCallback<StatisticsSummary> {

                                                                    override fun callOnSuccessFromUiThread(): Boolean {
                                                                        return false
                                                                    }

                                                                    // Final step: walks each day and builds the chart
                                                                    // series. Bars (realValues) and line points
                                                                    // (targetValues) use the same x index as dateLabels,
                                                                    // so label i names the day at x index i.
                                                                    override fun onSuccess(statisticsSummary: StatisticsSummary) {
                                                                        if (activity.isFinishing) {
                                                                            return
                                                                        }
                                                                        val dateLabels = ArrayList<String>()
                                                                        val realValues = ArrayList<BarEntry>()
                                                                        val targetValues = ArrayList<Entry>()
                                                                        // Largest value seen in either series, starting at
                                                                        // -1 so an empty chart keeps a negative maximum. It
                                                                        // drives both the unit choice and the decimal-place
                                                                        // formatter, so it must cover bars and reference
                                                                        // points alike.
                                                                        var maxYValue = -1.0

                                                                        // Shadows the outer summarizer inside this callback
                                                                        // and is used only for per-day bar values.
                                                                        val nutritionSummarizer = NutritionSummarizer()

                                                                        val end = Calendar.getInstance()
                                                                        end.time = endDate.toDate()
                                                                        val start = Calendar.getInstance()
                                                                        start.time = startDate.toDate()
                                                                        // x index of the current day; it advances once per
                                                                        // label added, which keeps bars and line points
                                                                        // aligned with dateLabels.
                                                                        var dIdx = 0
                                                                        // Previous day's calendar, null before the first
                                                                        // pass. Any days strictly between it and start get a
                                                                        // label and an index of their own.
                                                                        var cal: Calendar? = null
                                                                        // The label format depends on the length of the
                                                                        // span, so all labels of one chart share a single
                                                                        // format.
                                                                        val dateValueFormat = DateFormatUtil.getDateValueFormatForTimeSpan(startDate.toDate(), endDate.toDate())
                                                                        val dateFormatOrder = DateFormatUtil.getDateFormatOrder(activity)
                                                                        // Inclusive loop: start moves one calendar day per
                                                                        // pass until it passes end, so a 7-day range runs 7
                                                                        // passes. Calendar.add on DATE keeps whole days
                                                                        // across daylight-saving changes.
                                                                        while (!start.after(end)) {
                                                                            val currentDate = start.getTime()
                                                                            val currentDateNoTime = DateNoTime(currentDate)
                                                                            // Add labels for the days skipped since the previous entry
                                                                            if (cal != null) {
                                                                                // Moves the previous day forward by one. When start
                                                                                // is simply the next day, cal now equals start and
                                                                                // the gap loop below adds nothing.
                                                                                cal.add(Calendar.DATE, 1)
                                                                                while (cal.before(start)) {
                                                                                    val label = DateFormatUtil.formatDate(dateFormat, dateValueFormat, dateFormatOrder, cal, true, false)
                                                                                    dateLabels.add(label)
                                                                                    cal.add(Calendar.DATE, 1)
                                                                                    dIdx++
                                                                                }
                                                                            }
                                                                            val label = DateFormatUtil.formatDate(dateFormat, dateValueFormat, dateFormatOrder, start, true, false)
                                                                            dateLabels.add(label)

                                                                            // Per-day inputs: the weight stored for exactly this
                                                                            // day (75 kg if none), the rate of the first job
                                                                            // activity on this day, and the energy that rate
                                                                            // yields at that weight.
                                                                            val dayWeight = lookupWeight(bodyWeights, currentDateNoTime)
                                                                            val jobActivityRate = findJobActivityRate(jobActivities, currentDateNoTime)
                                                                            val energyFromActivity = EnergyRates.energyFor(jobActivityRate, dayWeight)

                                                                            // This holds every training whose timestamp falls on
                                                                            // this calendar day.
                                                                            val dailyTrainings = filterTrainingsForDay(trainings, currentDateNoTime)
                                                                            // Energy of this day's trainings at this day's
                                                                            // weight; computeValue adds it to the correction, so
                                                                            // active days raise energy-based references.
                                                                            val energyFromTraining = TrainingStatistics.totalTrainingEnergy(activity, dailyTrainings, dayWeight, prefs)

                                                                            // Energy difference of an active diet assistant compared to the computed basic energy needs
                                                                            var diffDietAssistant = 0.0
                                                                            // The diet assistant counts only when an event
                                                                            // exists for this day, its run state is not
                                                                            // INACTIVE, and its date is on or before this day.
                                                                            // The difference is its stored basic energy needs
                                                                            // minus the table's energy with zero correction; for
                                                                            // example, 1800 stored against 2000 computed gives
                                                                            // -200, lowering this day's target by 200.
                                                                            val eventDietAssistant = eventDietAssistants?.get(currentDateNoTime)
                                                                            if (eventDietAssistant != null) {
                                                                                if (DietAssistantRunStates.INACTIVE != eventDietAssistant.runState) {
                                                                                    val date = eventDietAssistant.date
                                                                                    if (date.before(currentDateNoTime) || date == currentDateNoTime) {
                                                                                        val basicEnergyNeeds = ReferenceCriteriaTable(
                                                                                                activity,
                                                                                                dayWeight,
                                                                                                0.0,
                                                                                                true,
                                                                                                prefs).energy
                                                                                        diffDietAssistant = eventDietAssistant.basicEnergyNeeds.toDouble()
                                                                                        diffDietAssistant -= basicEnergyNeeds
                                                                                    }
                                                                                }
                                                                            }


                                                                            // Reference value for this day. A negative result
                                                                            // means the property has no reference, as for weight
                                                                            // or volume, fructose, starch or trans fat.
                                                                            val referenceNumber = computeValue(activity, dayWeight, energyFromTraining,
                                                                                    energyFromActivity, diffDietAssistant, displayProp, wwPointsSystem,
                                                                                    carbsIncludeFiber, carbUnitBase10, salt, purine)
                                                                            // Only non-negative references become line points,
                                                                            // so days or properties without a reference leave a
                                                                            // gap instead of plotting -1.
                                                                            if (referenceNumber >= 0) {
                                                                                val target = Entry(referenceNumber.toFloat(), dIdx)
                                                                                targetValues.add(target)

                                                                                if (referenceNumber > maxYValue) {
                                                                                    maxYValue = referenceNumber
                                                                                }
                                                                            }

                                                                            // Consumptions whose timestamps fall on this
                                                                            // calendar day; they are the only input to this
                                                                            // day's bar.
                                                                            val dailyConsumptions = filterConsumptionsForDay(consumptions, currentDateNoTime)

                                                                            // Actual amount for this day. A negative result is
                                                                            // treated as no value and produces no bar for the
                                                                            // day.
                                                                            val realNumber =
                                                                                    nutritionSummarizer.computeDisplayValue(displayProp, dailyConsumptions, wwPointsSystem, carbsIncludeFiber, carbUnitBase10)

                                                                            var displayValue = realNumber
                                                                            if (displayValue >= 0.0) {
                                                                                // Sodium and purine bars get the same conversion as
                                                                                // their references in computeValue, so bar and line
                                                                                // show one quantity. Sodium becomes salt when the
                                                                                // salt preference is set, and purine becomes uric
                                                                                // acid when the purine preference is not set.
                                                                                if (!displayProp.isBe && !displayProp.isWwPoints && !displayProp.isSkaldeman && !displayProp.isWeightOrVolume) {
                                                                                    val foodValueIdx = displayProp.foodValueIndex
                                                                                    when (foodValueIdx) {
                                                                                        FoodValueIndices.INDEX_NATRIUM -> if (salt) {
                                                                                            displayValue = SaltConverter.sodiumToSalt(displayValue)
                                                                                        }
                                                                                        FoodValueIndices.INDEX_PURINE -> if (!purine) {
                                                                                            displayValue = PurineConverter.purineToUricAcid(displayValue)
                                                                                        }
                                                                                        else -> {}
                                                                                    }
                                                                                }
                                                                                // The bar keeps index dIdx even when the line has no
                                                                                // point on this day.
                                                                                val entry = BarEntry(displayValue.toFloat(), dIdx)
                                                                                realValues.add(entry)
                                                                                if (displayValue > maxYValue) {
                                                                                    maxYValue = displayValue
                                                                                }
                                                                            }

                                                                            // Advances the index after this day's label; the
                                                                            // clone on the next line keeps this day as cal for
                                                                            // the gap check in the next pass.
                                                                            dIdx++
                                                                            cal = start.clone() as Calendar
                                                                            start.add(Calendar.DATE, 1)
                                                                        }

                                                                        // Source unit of the collected values: grams for
                                                                        // weight or volume and for water, kcal for energy,
                                                                        // the nutrient's default weight unit for other food
                                                                        // values, and none for BE, WW points and Skaldeman,
                                                                        // which stay unscaled.
                                                                        var sourceWeightUnit: WeightUnit? = null
                                                                        var sourceEnergyUnit: EnergyUnit? = null

                                                                        if (displayProp.isBe || displayProp.isWwPoints || displayProp.isSkaldeman) {
                                                                        } else if (displayProp.isWeightOrVolume) {
                                                                            sourceWeightUnit = WeightUnit.GRAM
                                                                        } else {
                                                                            val foodValueIdx = displayProp.foodValueIndex
                                                                            if (foodValueIdx == FoodValueIndices.INDEX_ENERGY) {
                                                                                sourceEnergyUnit = EnergyUnit.KCAL
                                                                            } else if (foodValueIdx == FoodValueIndices.INDEX_WATER) {
                                                                                sourceWeightUnit = WeightUnit.GRAM
                                                                            } else {
                                                                                sourceWeightUnit = foodValueIdx!!.defaultWeightUnit
                                                                            }
                                                                        }


                                                                        if (sourceWeightUnit != null) {
                                                                            val candidates = WeightUnit.getWeightUnitsForNutrient(weightUnitSystem)
                                                                            // Picks one unit from the current unit system's
                                                                            // candidates based on the largest value, so all bars
                                                                            // and points share it. When it differs from the
                                                                            // source unit, every bar, every line point and
                                                                            // maxYValue are converted, keeping the decimal
                                                                            // decision consistent with what is drawn.
                                                                            val bestFitUnit = UnitConverter.pickWeightUnit(maxYValue, sourceWeightUnit!!, *candidates)
                                                                            if (sourceWeightUnit != bestFitUnit) {
                                                                                for (barEntry in realValues) {
                                                                                    val conversionResult = UnitConverter.convertWeight(
                                                                                            barEntry.getVal().toDouble(), sourceWeightUnit!!,
                                                                                            bestFitUnit)
                                                                                    barEntry.setVal(conversionResult.toFloat())
                                                                                }
                                                                                for (targetEntry in targetValues) {
                                                                                    val conversionResult = UnitConverter.convertWeight(
                                                                                            targetEntry.getVal().toDouble(), sourceWeightUnit!!,
                                                                                            bestFitUnit)
                                                                                    targetEntry.setVal(conversionResult.toFloat())
                                                                                }
                                                                                maxYValue = UnitConverter.convertWeight(maxYValue, sourceWeightUnit!!,
                                                                                        bestFitUnit)
                                                                            }
                                                                        }

                                                                        if (sourceEnergyUnit != null) {
                                                                            // Energy values are in kcal at this point. They are
                                                                            // converted only when the preferred energy unit
                                                                            // differs, and maxYValue is converted too so the
                                                                            // formatter choice sees the shown numbers.
                                                                            if (energyUnit != sourceEnergyUnit) {
                                                                                for (barEntry in realValues) {
                                                                                    val conversionResult = UnitConverter.convertEnergy(
                                                                                            barEntry.getVal().toDouble(), sourceEnergyUnit!!, energyUnit)
                                                                                    barEntry.setVal(conversionResult.toFloat())
                                                                                }
                                                                                for (targetEntry in targetValues) {
                                                                                    val conversionResult = UnitConverter.convertEnergy(
                                                                                            targetEntry.getVal().toDouble(), sourceEnergyUnit!!,
                                                                                            energyUnit)
                                                                                    targetEntry.setVal(conversionResult.toFloat())
                                                                                }
                                                                                maxYValue = UnitConverter.convertEnergy(maxYValue, sourceEnergyUnit!!,
                                                                                        energyUnit)
                                                                            }
                                                                        }

                                                                        val valueLabel = activity.getString(R.string.refcriteria_chart_real)
                                                                        val realValueSet = BarDataSet(realValues,
                                                                                valueLabel)
                                                                        realValueSet.setColors(intArrayOf(ChartColors.seriesColorBlue), activity)
                                                                        realValueSet.setBarSpacePercent(70f)

                                                                        // Reference line with the colour and legend label
                                                                        // chosen before loading.
                                                                        val targetValueSet = LineDataSet(targetValues, lineLabel)
                                                                        targetValueSet.setColors(intArrayOf(seriesColor), activity)
                                                                        targetValueSet.setLineWidth(1.5f)
                                                                        // On a one-day chart the line has a single point,
                                                                        // which draws no segment, so circles are forced on
                                                                        // to keep it visible. Otherwise circles follow the
                                                                        // value-number preference.
                                                                        targetValueSet.setDrawCircles(displayValues || daysInPeriod == 1)
                                                                        targetValueSet.setCircleColor(seriesColor)
                                                                        // Cubic smoothing with a low intensity of 0.1 keeps
                                                                        // the curve close to the daily points.
                                                                        targetValueSet.setMode(LineDataSet.Mode.CUBIC_BEZIER)
                                                                        targetValueSet.setCubicIntensity(0.1f)

                                                                        val dataSets = ArrayList<IBarDataSet>()
                                                                        dataSets.add(realValueSet)

                                                                        val lineDataSets = ArrayList<ILineDataSet>()
                                                                        lineDataSets.add(targetValueSet)

                                                                        // Decimal rule on the converted maximum: at 85.3 or
                                                                        // below, values print with one decimal, for example
                                                                        // 85.3, while a maximum of 1450 prints 1450 with
                                                                        // none. Bar and line data get the same formatter. An
                                                                        // empty chart keeps maxYValue at -1 and takes the
                                                                        // single-decimal branch.
                                                                        val useSingleDecimalPlaceValues = maxYValue <= 100.0
                                                                        // BarData, LineData and CombinedData all receive the
                                                                        // same dateLabels list, which lets the line overlay
                                                                        // the bars on one x axis.
                                                                        val realValuesBarData = BarData(dateLabels,
                                                                                dataSets)
                                                                        if (useSingleDecimalPlaceValues) {
                                                                            realValuesBarData.setValueFormatter(SingleDecimalPlaceValueFormatter())
                                                                        } else {
                                                                            realValuesBarData.setValueFormatter(NoDecimalPlaceValueFormatter())
                                                                        }
                                                                        realValuesBarData.setDrawValues(displayValues)
                                                                        // Text size is read from preferences at this point,
                                                                        // after loading, unlike the preferences read at the
                                                                        // start of showAnalysis.
                                                                        val valueTextSize = prefs.getChartValueTextSize(activity)
                                                                        realValuesBarData.setValueTextSize(valueTextSize)
                                                                        realValuesBarData.setValueTextColor(Color.BLACK)

                                                                        val refCriteriaLineData = LineData(dateLabels,
                                                                                lineDataSets)
                                                                        if (useSingleDecimalPlaceValues) {
                                                                            refCriteriaLineData.setValueFormatter(SingleDecimalPlaceValueFormatter())
                                                                        } else {
                                                                            refCriteriaLineData.setValueFormatter(NoDecimalPlaceValueFormatter())
                                                                        }
                                                                        refCriteriaLineData.setDrawValues(displayValues)
                                                                        refCriteriaLineData.setValueTextSize(valueTextSize)
                                                                        refCriteriaLineData.setValueTextColor(Color.BLACK)


                                                                        // Bars are always set. The line is set only when at
                                                                        // least one reference point exists, so properties
                                                                        // without a reference show bars only.
                                                                        val combinedData = CombinedData(dateLabels)
                                                                        combinedData.setData(realValuesBarData)
                                                                        if (!targetValues.isEmpty()) {
                                                                            combinedData.setData(refCriteriaLineData)
                                                                        }

                                                                        // Bundles the range figures for the caller: period
                                                                        // length, range weight, nutrition, training and job
                                                                        // activity summaries, meal selection and config,
                                                                        // diet assistant events and the traffic-light icon.
                                                                        val analysisDetails =
                                                                                AnalysisDetails(daysInPeriod,
                                                                                        relevantBodyWeight, statisticsSummary,
                                                                                        trainingStatisticsSummary,
                                                                                        jobActivityStatisticsSummary,
                                                                                        selectedMeal,
                                                                                        mealConfig,
                                                                                        eventDietAssistants,
                                                                                        consumptionsIconResId)

                                                                        // Dismissal is posted to the main Looper
                                                                        // independently of the thread running this callback.
                                                                        // callback.onSuccess is then called directly on the
                                                                        // current thread, so the caller cannot assume the
                                                                        // dialog is already gone.
                                                                        val handler = Handler(Looper.getMainLooper())
                                                                        handler.post { dismissDialogSafely(activity, dialog) }

                                                                        callback.onSuccess(analysisDetails, combinedData,
                                                                                useSingleDecimalPlaceValues)
                                                                    }

                                                                    // Cancellation or failure of the summary load ends
                                                                    // the chain. The dialog is dismissed directly on the
                                                                    // delivering thread, a failure also goes to the
                                                                    // activity's error handling, and the caller's
                                                                    // callback receives nothing.
                                                                    override fun onCancelled() {
                                                                        dismissDialogSafely(activity, dialog)
                                                                    }

                                                                    override fun onFailure(error: IDataAccessError) {
                                                                        dismissDialogSafely(activity, dialog)
                                                                        activity.handleDataAccessError(error)
                                                                    }
                                                                },

                                                                wwPointsSystem, carbsIncludeFiber,
                                                                prefs.isWaterFromLiquidsOnly(activity),
                                                                if (daysInPeriod == 1) endDate
                                                                else startDate, endDate,
                                                                mealConfig, selectedMeal, consumptions)
                                                    }

                                                    override fun onCancelled() {
                                                        dismissDialogSafely(activity, dialog)
                                                    }

                                                    override fun onFailure(error: IDataAccessError) {
                                                        dismissDialogSafely(activity, dialog)
                                                        activity.handleDataAccessError(error)
                                                    }
                                                }


                                                // Started only after the mixed list is split,
                                                // because jobActivityCallback captures consumptions,
                                                // trainings and the training summary built above.
                                                dataAccess.getAllJobActivities(activity, jobActivityCallback, startDate, endDate)
                                            }

                                            override fun onCancelled() {
                                                dismissDialogSafely(activity, dialog)
                                            }

                                            override fun onFailure(error: IDataAccessError) {
                                                dismissDialogSafely(activity, dialog)
                                                activity.handleDataAccessError(error)
                                            }
                                        }

                                        // Step three runs on a newly started thread rather than
                                        // the one delivering the diet assistant result. It passes
                                        // relevantBodyWeight from step one into the load, and its
                                        // callback drives all remaining steps.
                                        val consumptionTrainingLoader = Runnable {
                                            dataAccess.getAllConsumptionsAndTrainings(activity, activity.appContext,
                                                    consumptionTrainingCallback,
                                                    startDate,
                                                    endDate,
                                                    relevantBodyWeight, true, null)
                                        }
                                        val t = Thread(consumptionTrainingLoader)
                                        t.start()
                                    }

                                    override fun onCancelled() {
                                        dismissDialogSafely(activity, dialog)
                                    }

                                    override fun onFailure(error: IDataAccessError) {
                                        dismissDialogSafely(activity, dialog)
                                        activity.handleDataAccessError(error)
                                    }
                                })

                    }

                    // Cancellation or failure of the weight load ends the whole chain with the
                    // dialog dismissed; failures are also passed to the activity's error handling.
                    override fun onCancelled() {
                        dismissDialogSafely(activity, dialog)
                    }

                    override fun onFailure(error: IDataAccessError) {
                        dismissDialogSafely(activity, dialog)
                        activity.handleDataAccessError(error)
                    }

                })
    }

    /**
     * Returns the trainings whose timestamps fall in the half-open window from the day's time to
     * the same time one calendar day later, keeping list order. Null or empty input gives an empty
     * list. With a day at local midnight, a training at 23:59 belongs to that day and one at 00:00
     * the next day does not.
     */
    private fun filterTrainingsForDay(trainings: List<Training>?, day: DateNoTime)
            : List<Training> {
        val dailyTrainings = ArrayList<Training>()
        if (trainings != null && !trainings.isEmpty()) {
            val calendar = Calendar.getInstance()
            calendar.time = day.toDate()
            // Calendar.add keeps the window end at the same wall-clock time on the next day, so a
            // 23- or 25-hour day at a daylight-saving change is covered exactly.
            calendar.add(Calendar.DATE, 1)

            val start = day.getTime()
            val end = calendar.timeInMillis
            for (training in trainings) {
                val timeStamp = training.date.getTime()

                if (start <= timeStamp && timeStamp < end) {
                    dailyTrainings.add(training)
                }
            }
        }

        return dailyTrainings
    }

    /**
     * Rate of the first job activity, in list order, whose timestamp falls on the day, using the
     * same half-open window as filterTrainingsForDay. It returns NONE for a null or empty list,
     * for no match, or for an unknown rate id. Later activities on the same day are ignored
     * because of the break.
     */
    private fun findJobActivityRate(jobActivities: List<JobActivity>?, day: DateNoTime)
            : JobActivityRate {

        var jobActivityRate = JobActivityRate.NONE

        if (jobActivities == null || jobActivities.isEmpty()) {
            return jobActivityRate
        }

        val calendar = Calendar.getInstance()
        calendar.time = day.toDate()
        calendar.add(Calendar.DATE, 1)

        val start = day.getTime()
        val end = calendar.timeInMillis

        for (jobActivity in jobActivities) {
            val timeStamp = jobActivity.date.getTime()

            if (start <= timeStamp && timeStamp < end) {
                val jobActivityRateTm = JobActivityRate.getJobActivityRateForId(jobActivity.jobActivityRateId)
                jobActivityRate = jobActivityRateTm ?: JobActivityRate.NONE
                break
            }
        }

        return jobActivityRate
    }

    /**
     * Same day window as filterTrainingsForDay, applied to consumptions; list order is kept and
     * null or empty input gives an empty list.
     */
    private fun filterConsumptionsForDay(consumptions: List<Consumption>?, day: DateNoTime)
            : List<Consumption> {
        val dailyConsumptions = ArrayList<Consumption>()
        if (consumptions != null && !consumptions.isEmpty()) {
            val calendar = Calendar.getInstance()
            calendar.time = day.toDate()
            calendar.add(Calendar.DATE, 1)

            val start = day.getTime()
            val end = calendar.timeInMillis
            for (consumption in consumptions) {
                val timeStamp = consumption.date.getTime()

                if (start <= timeStamp && timeStamp < end) {
                    dailyConsumptions.add(consumption)
                }
            }
        }

        return dailyConsumptions
    }

    /**
     * Weight in kg stored under exactly this DateNoTime key. A null map or a day without an entry
     * falls back to 75.0, so every day has a usable weight for energy and reference calculations.
     */
    private fun lookupWeight(weights: Map<DateNoTime, BodyWeight>?, day: DateNoTime): Double {
        if (weights == null) {
            return 75.0
        }
        val weight = weights[day]
        return weight?.weightKg ?: 75.0
    }

    /**
     * One weight for the whole range. It returns 75.0 with no data, the only entry's weight
     * whatever its date when there is exactly one entry, and otherwise the WeightAverages result
     * over all entries.
     */
    private fun weightForPeriod(weightStream: Map<DateNoTime, BodyWeight>?,
                                rangeStartDate: DateNoTime, rangeEndDate: DateNoTime, daysInPeriod: Int): Double {
        if (weightStream == null || weightStream.isEmpty()) {
            return 75.0
        }
        if (weightStream.size == 1) {
            val bodyWeight = weightStream.values.iterator().next()
            return bodyWeight.weightKg
        }
        // TreeMap orders the entries by their DateNoTime keys, so the list handed to the averager
        // follows key order regardless of the input map's order.
        val sortedBodyWeights = TreeMap<DateNoTime, BodyWeight>(weightStream)
        val bodyWeights: MutableList<BodyWeight> = ArrayList()
        bodyWeights.addAll(sortedBodyWeights.values)
        return WeightAverages.averageWeightKg(bodyWeights, rangeStartDate, rangeEndDate,
                daysInPeriod)
    }

    /**
     * Daily reference value for displayProperty, or -1.0 when the property has no reference.
     * Energy-dependent figures come from a ReferenceCriteriaTable built for this weight and this
     * day's energy correction.
     */
    private fun computeValue(activity: AbstractCalneNiaActivity<*>,
                             relevantBodyWeight: Double,
                             energyFromTraining: Double, energyFromActivity: Double,
                             diffDietAssistant: Double, displayProperty: DisplayProperty,
                             wwPointsSystem: WwPointsSystem, carbsIncludeFiber: Boolean,
                             carbUnitBase10: Boolean, salt: Boolean, purine: Boolean): Double {

        val trainingAndActivityEnergy = energyFromTraining + energyFromActivity
        // The correction is training energy plus job activity energy plus the diet assistant
        // difference; for example, 300 + 200 - 150 gives 350.
        val energyCorrectionValue = trainingAndActivityEnergy + diffDietAssistant

        // The table here carries the day's correction, whereas the table built for the diet
        // assistant difference in showAnalysis uses a correction of 0.0.
        val refCriteriaTable = ReferenceCriteriaTable(activity, relevantBodyWeight,
                energyCorrectionValue, true, (activity.appContext as ICcnfAppContext).preferences)

        val number: Double
        if (displayProperty.isBe) {
            // BE uses the tenth portion when the carb unit is base 10, and the plain carb portion
            // otherwise.
            number = if (carbUnitBase10)
                refCriteriaTable.carbTenthPortion
            else
                refCriteriaTable.carbPortion
        } else if (displayProperty.isSkaldeman) {
            // Skaldeman's reference ignores weight and energy; every day gets MacroRatios' upper
            // limit.
            number = MacroRatios.getUpperLimit()
        } else if (displayProperty.isWeightOrVolume) {
            // -1.0 marks no reference, and showAnalysis then adds no line point for the day.
            number = -1.0
        } else if (displayProperty.isWwPoints) {
            // WW points receive the training-and-activity energy and the diet assistant difference
            // as separate values instead of the combined correction.
            number = refCriteriaTable.getWeightWatchersPoints(wwPointsSystem, trainingAndActivityEnergy, diffDietAssistant)
        } else {
            val index = displayProperty.foodValueIndex
            when (index) {
                FoodValueIndices.INDEX_ALCOHOL -> number = refCriteriaTable.alcohol
                FoodValueIndices.INDEX_CALCIUM -> number = refCriteriaTable.calcium
                // When the fiber preference is set, the carb reference is the carb reference plus
                // the fiber reference.
                FoodValueIndices.INDEX_CARB -> number = if (carbsIncludeFiber)
                    refCriteriaTable.carb + refCriteriaTable.fiber
                else
                    refCriteriaTable.carb
                FoodValueIndices.INDEX_CHOLESTEROL -> number = refCriteriaTable.cholesterol
                FoodValueIndices.INDEX_CHLORINE -> number = refCriteriaTable.chlorine
                // The energy target adds the correction on top of the table's energy: a table
                // energy of 2000 with a correction of 350 gives a point of 2350 kcal, converted
                // later if another energy unit is chosen.
                FoodValueIndices.INDEX_ENERGY -> number = refCriteriaTable.energy + energyCorrectionValue
                FoodValueIndices.INDEX_FAT -> number = refCriteriaTable.fat
                FoodValueIndices.INDEX_FIBER -> number = refCriteriaTable.fiber
                // Fructose, trans fat and starch return -1.0 and get no line point, like any index
                // reaching the else branch.
                FoodValueIndices.INDEX_FRUCTOSE -> number = -1.0
                FoodValueIndices.INDEX_IODINE -> number = refCriteriaTable.iodine
                FoodValueIndices.INDEX_IRON -> number = refCriteriaTable.iron
                FoodValueIndices.INDEX_MAGNESIUM -> number = refCriteriaTable.magnesium
                // Under the salt preference sodium is turned into salt, matching the bar
                // conversion in showAnalysis.
                FoodValueIndices.INDEX_NATRIUM -> {
                    val sodium = refCriteriaTable.sodium
                    number = if (salt) SaltConverter.sodiumToSalt(sodium) else sodium
                }
                FoodValueIndices.INDEX_TRANS_FAT -> number = -1.0
                FoodValueIndices.INDEX_MUFA -> number = refCriteriaTable.monounsaturatedFat
                FoodValueIndices.INDEX_PHOSPHOR -> number = refCriteriaTable.phosphorus
                FoodValueIndices.INDEX_POTASSIUM -> number = refCriteriaTable.potassium
                FoodValueIndices.INDEX_PROTEIN -> number = refCriteriaTable.protein
                FoodValueIndices.INDEX_PUFA -> number = refCriteriaTable.polyunsaturatedFat
                FoodValueIndices.INDEX_SFA -> number = refCriteriaTable.saturatedFat
                FoodValueIndices.INDEX_SUGAR -> number = refCriteriaTable.sugar
                FoodValueIndices.INDEX_STARCH -> number = -1.0
                FoodValueIndices.INDEX_WATER -> number = refCriteriaTable.water
                FoodValueIndices.INDEX_ZINC -> number = refCriteriaTable.zinc
                FoodValueIndices.INDEX_VITAMIN_A -> number = refCriteriaTable.vitaminA
                FoodValueIndices.INDEX_VITAMIN_B1 -> number = refCriteriaTable.vitaminB1
                FoodValueIndices.INDEX_VITAMIN_B2 -> number = refCriteriaTable.vitaminB2
                FoodValueIndices.INDEX_VITAMIN_B3 -> number = refCriteriaTable.vitaminB3
                FoodValueIndices.INDEX_VITAMIN_B5 -> number = refCriteriaTable.vitaminB5
                FoodValueIndices.INDEX_VITAMIN_B6 -> number = refCriteriaTable.vitaminB6
                FoodValueIndices.INDEX_VITAMIN_B12 -> number = refCriteriaTable.vitaminB12
                FoodValueIndices.INDEX_FOLIC_ACID -> number = refCriteriaTable.folicAcid
                FoodValueIndices.INDEX_VITAMIN_C -> number = refCriteriaTable.vitaminC
                FoodValueIndices.INDEX_VITAMIN_D -> number = refCriteriaTable.vitaminD
                FoodValueIndices.INDEX_VITAMIN_E -> number = refCriteriaTable.vitaminE
                FoodValueIndices.INDEX_VITAMIN_K -> number = refCriteriaTable.vitaminK
                // Purine stays purine when the purine preference is set and is turned into uric
                // acid otherwise; the bars follow the same rule.
                FoodValueIndices.INDEX_PURINE -> {
                    val purineValue = refCriteriaTable.purine
                    number = if (purine) purineValue else PurineConverter.purineToUricAcid(purineValue)
                }
                FoodValueIndices.INDEX_OXALIC_ACID -> number = refCriteriaTable.oxalicAcid
                else
                    -> number = -1.0
            }
        }

        return number
    }

    /**
     * Delivers body weights to callback as a map from day to BodyWeight. A one-day range loads a
     * single weight for the end date, and longer ranges request every day from start to end
     * inclusive.
     */
    private fun loadBodyWeights(activity: AbstractCalneNiaActivity<*>, rangeStartDate: DateNoTime,
                                rangeEndDate: DateNoTime, daysInPeriod: Int,
                                callback: IDataAccessCallback<Map<DateNoTime, BodyWeight>>) {
        if (daysInPeriod == 1) {
            val getBodyWeightCallback = object : IDataAccessCallback<BodyWeight> {
                override fun callOnSuccessFromUiThread(): Boolean {
                    return callback.callOnSuccessFromUiThread()
                }

                override fun onSuccess(result: BodyWeight?) {
                    // Returns without calling callback, so a finishing activity ends showAnalysis'
                    // chain here with the dialog left untouched.
                    if (activity.isFinishing) {
                        return
                    }
                    // When no weight comes back, a 75 kg placeholder dated on the end date is
                    // used, so the single-day case always yields a one-entry map.
                    val bodyWeight = result ?: BodyWeight().apply {
                        weightKg = 75.0
                        setDate(rangeEndDate)
                    }
                    // The map is keyed by the weight's own date, not by rangeEndDate. If those
                    // differ, lookupWeight finds no entry for the day and uses 75 kg, while
                    // weightForPeriod still takes the single entry.
                    val rangeMap = HashMap<DateNoTime, BodyWeight>(1).apply {
                        put(bodyWeight.date, bodyWeight)
                    }
                    callback.onSuccess(rangeMap)
                }

                override fun onCancelled() {
                    callback.onCancelled()
                }

                override fun onFailure(error: IDataAccessError) {
                    callback.onFailure(error)
                }
            }
            BodyWeightLoader.getWeightByDate(activity,
                    (activity.appContext as ICcnfAppContext).dataAccess, getBodyWeightCallback, rangeEndDate, true)
        } else {
            val endCal = Calendar.getInstance()
            endCal.time = rangeEndDate.toDate()
            val startCal = Calendar.getInstance()
            startCal.time = rangeStartDate.toDate()

            // Set of every day from start to end inclusive; a start after the end yields an empty
            // set.
            val dateNoTimes = HashSet<DateNoTime>()
            while (!startCal.after(endCal)) {
                val date = startCal.time
                dateNoTimes.add(DateNoTime(date))
                startCal.add(Calendar.DATE, 1)
            }

            BodyWeightLoader.getWeightsByDates(activity,  (activity.appContext as ICcnfAppContext).dataAccess, callback, dateNoTimes, true)
        }
    }

    /**
     * Delivers diet assistant events to callback keyed by day. One day loads the event for the end
     * date only, and longer ranges request each day from start to end.
     */
    private fun loadDietAssistants(activity: AbstractCalneNiaActivity<*>,
                                   rangeStartDate: DateNoTime, rangeEndDate: DateNoTime,
                                   daysInPeriod: Int,
                                   callback: IDataAccessCallback<Map<DateNoTime, EventDietAssistant>>) {
        if (daysInPeriod == 1) {
            DietAssistantEvents.loadAssistantEventForActivity(activity, rangeEndDate,
                    object : IDataAccessCallback<EventDietAssistant> {
                        override fun callOnSuccessFromUiThread(): Boolean {
                            return callback.callOnSuccessFromUiThread()
                        }

                        override fun onSuccess(result: EventDietAssistant) {
                            if (activity.isFinishing) {
                                return
                            }
                            // Keyed by rangeEndDate itself, which is the key the day loop looks up
                            // when start and end are the same day.
                            val rangeMap = HashMap<DateNoTime, EventDietAssistant>(1).apply {
                                    put(rangeEndDate, result)
                            }
                            callback.onSuccess(rangeMap)
                        }

                        override fun onCancelled() {
                            callback.onCancelled()
                        }

                        override fun onFailure(error: IDataAccessError) {
                            callback.onFailure(error)
                        }
                    })
        } else {
            val endCal = Calendar.getInstance()
            endCal.time = rangeEndDate.toDate()
            val startCal = Calendar.getInstance()
            startCal.time = rangeStartDate.toDate()
            val dateNoTimes = HashSet<DateNoTime>()
            while (!startCal.after(endCal)) {
                val date = startCal.time
                dateNoTimes.add(DateNoTime(date))
                startCal.add(Calendar.DATE, 1)
            }
            DietAssistantEvents.loadAssistantEvents(activity, callback, dateNoTimes)
        }

    }

    /**
     * Dismisses dialog unless it is null or the activity is finishing. Any exception from dismiss
     * is logged rather than thrown into the data-access callbacks that call this method.
     */
    private fun dismissDialogSafely(activity: AbstractCalneNiaActivity<*>, dialog: DialogInterface?) {
        if (dialog == null) {
            return
        }
         if (activity.isFinishing) {
            return
        }
        try {
            dialog.dismiss()
        } catch (e: Exception) {
            Log.e("AnalysisCalculator", "Exception while dismissing a dialog.", e)
        }

    }

}
