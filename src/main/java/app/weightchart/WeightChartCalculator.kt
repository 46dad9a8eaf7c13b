/*
 * Builds the data for a chart of one body measurement over a date range, plus an optional
 * horizontal target line. `loadChart` is the entry point and runs three steps in order: it loads
 * the diet assistant event for the end date, then loads and converts the weight entries, then
 * builds the target line. Each step continues in the completion callback of the previous one and
 * checks again whether the activity is finishing. Failures and cancellations from either load go
 * straight to the caller's callback. Unit preferences are read on each call, so values and targets
 * use the same unit.
 */
package app.weightchart

import android.graphics.Color
import android.util.Log
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.util.DateFormatUtil
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.DateUtil
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat
import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity
import org.calnenia.ccnf.common.gui.util.SingleDecimalPlaceValueFormatter
import org.calnenia.ccnf.common.gui.util.ThreeDecimalPlacesValueFormatter
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates
import org.calnenia.ccnf.common.io.data.EventDietAssistant
import org.calnenia.ccnf.common.io.data.LengthUnit
import org.calnenia.ccnf.common.io.data.WeightUnit
import org.calnenia.ccnf.common.io.prefs.UnitSystem
import org.calnenia.ccnf.common.logic.weight.WeightDisplayProperty
import soldanix.BodyMetrics
import app.dataload.DietAssistantEvents
import app.dataload.UnitConverter
import java.util.ArrayList
import java.util.Calendar

class WeightChartCalculator {

	/**
	 * Turns the stored body weight entries between `startDate` and `endDate` into one line data
	 * set. There is one x label per calendar day from the first plotted entry to the last, so a
	 * gap in the data shows as empty days, not as a squeezed axis. If the activity is finishing,
	 * this returns an empty `LineData` as a success, and the caller decides to cancel.
	 */
	private fun loadWeights(callback: IDataAccessCallback<LineData>, activity: AbstractDbAccessingActivity, displayProperty: WeightDisplayProperty, startDate: DateNoTime, endDate: DateNoTime) {
		if (activity.isFinishing) {
			callback.onSuccess(LineData())
			return
		}
		val context = activity.getAppContext()
		val prefs = context.getPreferences()
		val heightCm = prefs.getHeightCm(activity)
		// WHR and WHTR are ratios below 1 in typical use, such as 80 cm waist / 100 cm hip =
		// 0.800, so they get three decimal places. All other properties get one.
		val singleDecimalPlace = (WeightDisplayProperty.WHR != displayProperty && WeightDisplayProperty.WHTR != displayProperty)
		val metricUnits = UnitSystem.METRIC === prefs.getUnitSystem(activity)
		val targetWeightUnit = if (metricUnits) WeightUnit.KILOGRAM else WeightUnit.POUND
		val targetLengthUnit = if (metricUnits) LengthUnit.CENTIMETER else LengthUnit.INCH
		val dateFormat = ShortDateWithDayOfWeekFormat(activity)
		val calendarFormatKind = DateFormatUtil.getDateValueFormatForTimeSpan(startDate.toDate(), endDate.toDate())
		val dateOrder = DateFormatUtil.getDateFormatOrder(activity)
		context.getDataAccess().getWeightsFromToDates(activity, object : IDataAccessCallback<List<BodyWeight>> {
			override fun onSuccess(entries: List<BodyWeight>) {
				if (activity.isFinishing()) {
					callback.onSuccess(LineData())
					return
				}
				val xValues: MutableList<String> = ArrayList<String>()
				val yValues: MutableList<Entry> = ArrayList<Entry>()
				var previousDate: Calendar? = null
				var xCounter = 0
				for (weightEntry in entries) {
					// -1 marks that there is no value. An entry whose selected measurement is
					// missing or negative is skipped and gets no x label of its own. A value of
					// exactly 0 still passes the `>= 0.0` check below.
					var yValue = -1.0
					when (displayProperty) {
						WeightDisplayProperty.WEIGHT -> yValue = weightEntry.getWeightKg()
						WeightDisplayProperty.BODY_FAT -> yValue = weightEntry.getBodyFatPercentage()
						// An absolute mass is derived from total weight and a percentage, for
						// example 80 kg at 25 % body fat gives 20 kg. It is left at -1 unless both
						// inputs are positive.
						WeightDisplayProperty.BODY_FAT_ABS -> if (weightEntry.getWeightKg() > 0.0 && weightEntry.getBodyFatPercentage() > 0.0) {
							yValue = weightEntry.getWeightKg() * weightEntry.getBodyFatPercentage() / 100.0
						}
						WeightDisplayProperty.MUSCLES -> yValue = weightEntry.getMusclePercentage()
						WeightDisplayProperty.MUSCLES_ABS -> if (weightEntry.getWeightKg() > 0.0 && weightEntry.getMusclePercentage() > 0.0) {
							yValue = weightEntry.getWeightKg() * weightEntry.getMusclePercentage() / 100.0
						}
						WeightDisplayProperty.WATER -> yValue = weightEntry.getWaterPercentage()
						WeightDisplayProperty.WATER_ABS -> if (weightEntry.getWeightKg() > 0.0 && weightEntry.getWaterPercentage() > 0.0) {
							yValue = weightEntry.getWeightKg() * weightEntry.getWaterPercentage() / 100.0
						}
						WeightDisplayProperty.HIP -> yValue = weightEntry.getHipCm()
						WeightDisplayProperty.WAIST -> yValue = weightEntry.getWaistCm()
						WeightDisplayProperty.CHEST -> yValue = weightEntry.getChestCm()
						WeightDisplayProperty.UNDERBUST -> yValue = weightEntry.getUnderbustCm()
						WeightDisplayProperty.UPPERARM -> yValue = weightEntry.getUpperArmCm()
						WeightDisplayProperty.THIGH -> yValue = weightEntry.getThighCm()
						WeightDisplayProperty.KNEE -> yValue = weightEntry.getKneeCm()
						WeightDisplayProperty.CALF -> yValue = weightEntry.getCalfCm()
						WeightDisplayProperty.BMI -> yValue = BodyMetrics.computeBmi(weightEntry.getWeightKg(), heightCm)
						WeightDisplayProperty.LBM -> yValue = BodyMetrics.computeLeanMass(weightEntry.getWeightKg(), weightEntry.getBodyFatPercentage())
						WeightDisplayProperty.WHR -> if (weightEntry.getWaistCm() > 0.0 && weightEntry.getHipCm() > 0.0) {
							yValue = weightEntry.getWaistCm() / weightEntry.getHipCm()
						}
						WeightDisplayProperty.WHTR -> if (weightEntry.getWaistCm() > 0.0 && heightCm > 0.0) {
							yValue = weightEntry.getWaistCm() / heightCm
						}
						WeightDisplayProperty.PRO_VERSION -> {}
					}
					// The x index of each point must equal the position of its label in `xValues`.
					// `xCounter` is raised once for every label added, so the two stay in step.
					if (yValue >= 0.0) {
						val currentDate: Calendar = Calendar.getInstance()
						currentDate.setTime(weightEntry.date.toDate())
						// add x labels for the days without a value since the previous entry
						previousDate?.let {
							it.add(Calendar.DAY_OF_MONTH, 1)
							while (it.before(currentDate)) {
								xValues.add(DateFormatUtil.formatDate(dateFormat, calendarFormatKind, dateOrder, it, true, false))
								it.add(Calendar.DAY_OF_MONTH, 1)
								xCounter++
							}
						}
						// The stored values are in kilograms and centimetres. Only absolute masses
						// and body lengths are converted to the unit system the user prefers.
						// Percentages, BMI and the ratios have no unit and are plotted unchanged.
						when (displayProperty) {
							WeightDisplayProperty.WEIGHT, WeightDisplayProperty.LBM, WeightDisplayProperty.BODY_FAT_ABS, WeightDisplayProperty.MUSCLES_ABS, WeightDisplayProperty.WATER_ABS -> yValue = UnitConverter.convertWeight(yValue, WeightUnit.KILOGRAM, targetWeightUnit)
							WeightDisplayProperty.HIP, WeightDisplayProperty.WAIST, WeightDisplayProperty.CHEST, WeightDisplayProperty.UNDERBUST, WeightDisplayProperty.UPPERARM, WeightDisplayProperty.THIGH, WeightDisplayProperty.KNEE, WeightDisplayProperty.CALF -> yValue = UnitConverter.convertLength(yValue, LengthUnit.CENTIMETER, targetLengthUnit)
							WeightDisplayProperty.WHR, WeightDisplayProperty.WHTR -> {}
							WeightDisplayProperty.BMI -> {}
							WeightDisplayProperty.BODY_FAT -> {}
							WeightDisplayProperty.PRO_VERSION -> {}
							WeightDisplayProperty.MUSCLES -> {}
							WeightDisplayProperty.WATER -> {}
						}
						xValues.add(DateFormatUtil.formatDate(dateFormat, calendarFormatKind, dateOrder, currentDate, true, false))
						// The index after the increment becomes the gap base for the next entry.
						yValues.add(Entry(yValue.toFloat(), xCounter++))
						previousDate = currentDate
					}
				}
				val displayNumbers = prefs.displayWeightValueNumbers(activity)
				// Circles on the points and value labels are switched together by the same
				// preference.
				val data: LineData = LineData(xValues, listOf(LineDataSet(yValues, " ").apply {
					setColors(intArrayOf(ChartColors.WEIGHT_LINE_COLOR), activity)
					lineWidth = 2.0f
					setDrawCircles(displayNumbers)
				}))
				data.setValueFormatter(if (singleDecimalPlace) SingleDecimalPlaceValueFormatter() else ThreeDecimalPlacesValueFormatter())
				data.setDrawValues(displayNumbers)
				data.setValueTextSize(prefs.getChartValueTextSize(activity))
				data.setValueTextColor(Color.BLACK)
				callback.onSuccess(data)
			}

			override fun onFailure(error: IDataAccessError) {
				callback.onFailure(error)
			}

			override fun onCancelled() {
				callback.onCancelled()
			}

			override fun callOnSuccessFromUiThread(): Boolean {
				return false
			}
		}, startDate, endDate)
	}

	/**
	 * Returns a single target line, or null when no target applies. A target exists only when the
	 * diet assistant is not inactive and the period from its event date to today shares at least
	 * one day with the displayed range. Only WEIGHT (converted to the user's unit) and BMI
	 * (computed from the target weight and the stored height) have a target value. Every other
	 * property leaves the value at -1, which gives null.
	 */
	private fun buildTargetLimitLines(activity: AbstractDbAccessingActivity, displayProperty: WeightDisplayProperty, startDate: DateNoTime, endDate: DateNoTime, event: EventDietAssistant): List<LimitLine>? {
		if (activity.isFinishing) {
			return null
		}
		val context = activity.getAppContext()
		val prefs = context.getPreferences()
		val heightCm = prefs.getHeightCm(activity)
		val metricUnits = UnitSystem.METRIC === prefs.getUnitSystem(activity)
		val targetWeightUnit = if (metricUnits) WeightUnit.KILOGRAM else WeightUnit.POUND
		if (DietAssistantRunStates.INACTIVE !== event.getRunState()) {
			val assistantEventDate = event.getDate()
			val today = DateNoTime()
			// only show the target when the diet assistant period overlaps the displayed time span
			if (DateUtil.getNumberOfOverlappingDays(startDate.toDate(), endDate.toDate(), assistantEventDate.toDate(), today.toDate()) > 0) {
				var targetValue = -1.0
				val targetWeight = event.getTargetWeightKg()
				when (displayProperty) {
					WeightDisplayProperty.BMI -> targetValue = BodyMetrics.computeBmi(targetWeight, heightCm)
					WeightDisplayProperty.WEIGHT -> targetValue = UnitConverter.convertWeight(targetWeight, WeightUnit.KILOGRAM, targetWeightUnit)
					WeightDisplayProperty.BODY_FAT, WeightDisplayProperty.BODY_FAT_ABS -> {}
					WeightDisplayProperty.PRO_VERSION -> {}
					WeightDisplayProperty.HIP -> {}
					WeightDisplayProperty.LBM -> {}
					WeightDisplayProperty.MUSCLES -> {}
					WeightDisplayProperty.MUSCLES_ABS -> {}
					WeightDisplayProperty.WAIST -> {}
					WeightDisplayProperty.WHR -> {}
					WeightDisplayProperty.WHTR -> {}
					WeightDisplayProperty.WATER -> {}
					WeightDisplayProperty.WATER_ABS -> {}
					WeightDisplayProperty.CHEST -> {}
					WeightDisplayProperty.UNDERBUST -> {}
					WeightDisplayProperty.UPPERARM -> {}
					WeightDisplayProperty.THIGH -> {}
					WeightDisplayProperty.KNEE -> {}
					WeightDisplayProperty.CALF -> {}
				}
				if (targetValue >= 0.0) {
					val targetLimitLine = LimitLine(targetValue.toFloat(), " ")
					targetLimitLine.setLineWidth(2.0f)
					// If the resources cannot be read, the error is logged and the line is still
					// returned, with the library's default colour.
					try {
						targetLimitLine.setLineColor(activity.getResources().getColor(ChartColors.TARGET_LINE_COLOR, null))
					} catch (e: IllegalStateException) {
						Log.e("WeightChartCalculator", "Unable to access the resources of the activity: " + e.message)
					}
					return listOf(targetLimitLine)
				}
			}
		}
		return null
	}

	/**
	 * Reports the result through `onChartDataLoaded` with the line data, the target lines and the
	 * assistant event. It reports `onCancelled` instead when the activity is finishing after any
	 * of the asynchronous steps. The event is loaded for `endDate` and is passed on to the caller
	 * even when no target line is drawn.
	 */
	fun loadChart(callback: LineChartCallback, activity: AbstractDbAccessingActivity, displayProperty: WeightDisplayProperty, startDate: DateNoTime, endDate: DateNoTime) {
		DietAssistantEvents.loadAssistantEventForActivity(activity, endDate, object : IDataAccessCallback<EventDietAssistant> {
			override fun onSuccess(event: EventDietAssistant) {
				if (activity.isFinishing()) {
					callback.onCancelled()
					return
				}
				loadWeights(object : IDataAccessCallback<LineData> {
					override fun onSuccess(lineData: LineData) {
						if (activity.isFinishing()) {
							callback.onCancelled()
							return
						}
						var limitLines: List<LimitLine>? = null
						// The target line is built only when there is at least one plotted value.
						// An empty chart gets null limit lines.
						if (lineData.getYValCount() > 0) {
							limitLines = buildTargetLimitLines(activity, displayProperty, startDate, endDate, event)
						}
						callback.onChartDataLoaded(lineData, limitLines, event)
					}

					override fun onFailure(error: IDataAccessError) {
						callback.onFailure(error)
					}

					override fun onCancelled() {
						callback.onCancelled()
					}

					override fun callOnSuccessFromUiThread(): Boolean {
						return false
					}
				}, activity, displayProperty, startDate, endDate)
			}

			override fun onFailure(error: IDataAccessError) {
				callback.onFailure(error)
			}

			override fun onCancelled() {
				callback.onCancelled()
			}

			override fun callOnSuccessFromUiThread(): Boolean {
				return false
			}
		})
	}
}
