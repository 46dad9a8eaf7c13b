package org.calnenia.ccnf.common.gui.widget

import android.app.Application
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import app.dataload.BodyWeightLoader
import app.dataload.DecimalUtils
import app.dataload.DietAssistantEvents
import app.dataload.UnitConverter
import activity.EnergyRates
import app.nutrition.PurineConverter
import energy2.NutritionSummarizer
import energy2.ReferenceCriteriaCalculator
import energy2.ReferenceCriteriaTable
import energy2.TrainingStatistics
import java.text.SimpleDateFormat
import java.util.Calendar
import org.calnenia.android.common.context.CalneNiaStaticApplication
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.LocaleUtil
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncConfig
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.data.Consumption
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates
import org.calnenia.ccnf.common.io.data.EventDietAssistant
import org.calnenia.ccnf.common.io.data.JobActivity
import org.calnenia.ccnf.common.io.data.JobActivityRate
import org.calnenia.ccnf.common.io.data.StatisticsSummary
import org.calnenia.ccnf.common.io.data.TrainingStatisticsSummary
import org.calnenia.ccnf.common.io.data.WeightUnit
import org.calnenia.ccnf.common.io.prefs.EnergyUnit
import org.calnenia.ccnf.common.io.prefs.UnitSystem
import org.calnenia.ccnf.common.logic.analysis.ReferenceCriteriaState
import org.calnenia.ccnf.common.logic.characters.FeatureEnum

/**
 * Keys shared by the receiver intent and the job bundle. The job reads them back by the same
 * literal strings.
 */
const val SERVER_SYNC = "performServerSync"
const val RESCHEDULE_ALARM = "rescheduleAlarm"

/**
 * Prepares the free widget display: determines the latest daily summary and
 * the current daily energy or purine balance along with references.
 *
 * Is also responsible for setting standard click listeners to widget elements.
 */
open class FreeWidgetUpdateWorker(
    protected val application: Application,
    /** the ccnf app context object for global app access  */
    protected val appContext: ICcnfAppContext
) {

    /** the date for energy balance display and updates  */
    protected lateinit var date: DateNoTime
    /**
     * Short date format with day of week based on the current locale.
     */
    protected lateinit var dateFormat: ShortDateWithDayOfWeekFormat
    /**
     * Day of week format based on the current locale.
     */
    protected lateinit var dayOfWeekDateFormat: SimpleDateFormat
    /**
     * Allows for indicating that the uric acid value should be displayed.
     */
    private var isDisplayPurine: Boolean = false
    /**
     * The preferred energy unit
     */
    protected lateinit var prefsEnergyUnit: EnergyUnit
    /**
     * The preferred unit system
     */
    protected lateinit var prefsUnitSystem: UnitSystem

    /**
     * Given energy consumption, training, CCNF requirement, and the current job
     * activity rate, calculates the energy balance. Forwards the calculated
     * values to the widget view that is being updated.
     *
     * @param context
     * application's context
     * @param allWidgetIds
     * IDs of the active widgets
     * @param weightDouble
     * the user'S body weight
     * @param daySummary
     * the statistics summary for the day
     * @param trainingSummary
     * the sum of all trainings
     * @param jobActivityRate
     * the current job activity rate for reference calculation
     * @param dietAssiEvent
     * the latest energy variation from the diet assistant that needs to
     * be regarded when calculating the the current basic energy balance
     */
    internal fun displayEnergyAndNutritionSummaryInternal(
        context: Context,
        allWidgetIds: IntArray,
        weightDouble: Double,
        daySummary: StatisticsSummary,
        trainingSummary: TrainingStatisticsSummary?,
        jobActivityRate: JobActivityRate,
        dietAssiEvent: EventDietAssistant
    ) {
        val ccnfEdition = appContext.getEdition()
        val isWorld = CcnfEdition.WORLD == ccnfEdition
        val isPurine = CcnfEdition.PURINE == ccnfEdition
        val proVersion = appContext.isProVersion(
            context,
            FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
            FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO
        )
        val preferences = appContext.getPreferences()
        val bmrDouble = ReferenceCriteriaTable(context, weightDouble, 0.0, true, preferences).getEnergy()
        // Negative job activity energy is clamped to zero so it never lowers the requirement.
        var jobEnergyValue = EnergyRates.getJobActivityEnergy(jobActivityRate, weightDouble)
        if (jobEnergyValue < 0.0) {
            jobEnergyValue = 0.0
        }
        // A missing training summary counts as zero training energy.
        val trainingEnergyValue = if (trainingSummary != null) trainingSummary.getEnergy() else 0.0
        val latestDietAssiValue: Double
        if (DietAssistantRunStates.INACTIVE != dietAssiEvent.getRunState()) {
            val latestChanges = dietAssiEvent.getDate()
            // The diet assistant change applies only when the event is dated on or before the
            // displayed day; a later event contributes 0. The value is the event's basic needs
            // minus the table BMR. Adding it to bmrDouble below therefore replaces the BMR with
            // the assistant's figure. Example: BMR 1800, assistant needs 1500, so the change is
            // -300. With job 200 and training 150, the total requirement is 1550.
            latestDietAssiValue = if (latestChanges.before(date) || latestChanges == date) {
                dietAssiEvent.getBasicEnergyNeeds() - bmrDouble
            } else {
                0.0
            }
        } else {
            latestDietAssiValue = 0.0
        }
        // Only the active flag is read from this config.
        var garmeRaConfig = preferences.getGarmeRaConfig(context)
        val garmeRaActive = garmeRaConfig.active
        val refCriCal = ReferenceCriteriaCalculator(
            context, daySummary, 1, weightDouble,
            trainingEnergyValue, jobEnergyValue, latestDietAssiValue, preferences
        )
        val referenceCriteria = refCriCal.getCalculator()
        // Negative consumption energy is treated as zero eaten.
        var consumptionEnergy = daySummary.getValue(DaySummaryValueIndices.INDEX_ENERGY)
        if (consumptionEnergy < 0.0) {
            consumptionEnergy = 0.0
        }
        // basic needs, job activity, trainings and diet assistant change
        val totalRequirement = bmrDouble + jobEnergyValue + trainingEnergyValue + latestDietAssiValue
        val remainingEnergy = totalRequirement - consumptionEnergy
        // The state must be non-null; the !! below throws otherwise.
        val remainingEnergyRefState = refCriCal.ratioState(totalRequirement, consumptionEnergy)
        var carbValue = daySummary.getValue(DaySummaryValueIndices.INDEX_CARB)
        val proteinValue = daySummary.getValue(DaySummaryValueIndices.INDEX_PROTEIN)
        val fatValue = daySummary.getValue(DaySummaryValueIndices.INDEX_FAT)
        var referenceCarb = referenceCriteria.getCarb()
        val isCarbsIncludeFiber = preferences.isCarbsIncludeFiber(context)
        // With fiber counted as carbs, a non-negative fiber value is added to the carb value. A
        // negative carb value is replaced by the fiber value instead of being summed. Example:
        // carb 200 and fiber 12 give 212; carb -1 and fiber 12 give 12. The carb reference always
        // gets the fiber reference added, whether or not the fiber value was usable.
        if (isCarbsIncludeFiber) {
            val fiber = daySummary.getValue(DaySummaryValueIndices.INDEX_FIBER)
            val referenceFiber = referenceCriteria.getFiber()
            if (!(fiber < 0.0)) {
                if (carbValue < 0.0) {
                    carbValue = fiber
                } else {
                    carbValue += fiber
                }
            }
            referenceCarb += referenceFiber
        }
        var purineOrUricAcidValue = daySummary.getValue(DaySummaryValueIndices.INDEX_PURINE)
        // The value is kept unscaled only in the PURINE edition with the purine preference on.
        // Every other combination passes both the value and its reference through
        // PurineConverter.purineToUricAcid, so the two always stay on the same scale.
        if (!isPurine || !isDisplayPurine) {
            purineOrUricAcidValue = PurineConverter.purineToUricAcid(purineOrUricAcidValue)
        }
        val referencePurine = referenceCriteria.getPurine()
        val referencePurineOrUricAcid = if (!isPurine || !isDisplayPurine) PurineConverter.purineToUricAcid(referencePurine) else referencePurine
        val widgetManager = AppWidgetManager.getInstance(context)
        val widgetCount = allWidgetIds.size
        var i = 0
        while (i < widgetCount) {
            val appWidgetId = allWidgetIds[i]
            // Each widget gets a fresh RemoteViews from the same layout, filled with identical
            // values. Only the click listeners depend on the index.
            val widgetView = RemoteViews(context.getPackageName(), getWidgetLayoutId())
            val referenceProtein = referenceCriteria.getProtein()
            val referenceFat = referenceCriteria.getFat()
            val stateCarb = refCriCal.carbohydrateWithFiber(isCarbsIncludeFiber)
            val stateProtein = refCriCal.protein()
            val stateFat = refCriCal.fat()
            val statePurine = refCriCal.purine()
            fillWidgetLayoutWithValues(
                context, widgetView, allWidgetIds, bmrDouble, jobEnergyValue,
                trainingEnergyValue, latestDietAssiValue, consumptionEnergy, remainingEnergy,
                remainingEnergyRefState!!, carbValue, proteinValue, fatValue, purineOrUricAcidValue,
                referenceCarb, referenceProtein, referenceFat, referencePurineOrUricAcid,
                stateCarb, stateProtein, stateFat, statePurine,
                !isPurine, proVersion, isPurine
            )
            registerClickListeners(context, widgetView, allWidgetIds, i, isWorld, garmeRaActive, proVersion)
            widgetManager.updateAppWidget(appWidgetId, widgetView)
            i++
        }

    }

    /**
     * Take a remote view, determine, define and update the widget elements
     * regarding the current energy requirements and statistics.
     *
     * @param context
     * app context
     * @param remoteViews
     * representing the widget layout
     * @param allWidgetIds
     * IDs of all active widgets
     * @param basicNeedsEnergy
     * value of the basic energy needs for the day to adjust as energy
     * source for the widget display
     * @param jobActivityEnergy
     * value of the selected [JobActivityRate] for the day to
     * adjust as energy source for the widget display
     * @param trainingEnergy
     * value of the calculated trainings for the day to adjust as energy
     * source for the widget display
     * @param dietKcalDiff
     * the change of the basic energy requirement for the day as
     * defined by the diet assistant for the widget display
     * @param consumptionEnergy
     * value of all consumptions for the day to adjust as energy source
     * for the widget display
     * @param remainingEnergy
     * value of the remaining energy calculated from consumption as well
     * as training and basic energy needs for the widget display
     * @param energyState
     * the distance state to the requirement value for the widget display
     * @param displayCarbGrams
     * - see [INDEX_CARB]
     * @param proteinGrams
     * - see [INDEX_PROTEIN]
     * @param fatGrams
     * - see [INDEX_FAT]
     * @param purineOrUricAcidMg
     * - see [INDEX_PURINE]
     * @param tableDisplayCarbGrams
     * - see [ReferenceCriteriaTable.getCarb]
     * @param tableProteinGrams
     * - see [ReferenceCriteriaTable.getProtein]
     * @param tableFatGrams
     * - see [ReferenceCriteriaTable.getFat]
     * @param tablePurineOrUricAcidMg
     * - see [ReferenceCriteriaTable.getPurine]
     * @param carbState
     * - the state of the current carb value regarding the target
     * bandwidth that has been set in the preferrences for the carb
     * sum (see [ReferenceCriteriaTable.getCarb])
     * @param proteinState
     * - the state of the current protein value regarding the target
     * bandwidth that has been set in the preferrences for the protein
     * sum (see [ReferenceCriteriaTable.getProtein])
     * @param fatState
     * - the state of the current fat value regarding the target
     * bandwidth that has been set in the preferrences for the fat sum
     * (see [ReferenceCriteriaTable.getFat])
     * @param purineState
     * - the state of the current purine value regarding the target
     * bandwidth that has been set in the preferrences for the purine sum
     * (see [ReferenceCriteriaTable.getPurine])
     * @param supportsBarcodeScanner
     * the current edition of the application supports the barcode scanner
     * feature
     * @param isProVersion
     * whether a license has been detected with PRO version features
     * @param preferPurine uric acid display instead of remaining energy
     */
    protected open fun fillWidgetLayoutWithValues(
        context: Context,
        remoteViews: RemoteViews,
        allWidgetIds: IntArray,
        basicNeedsEnergy: Double,
        @Suppress("UNUSED_PARAMETER")
        jobActivityEnergy: Double,
        @Suppress("UNUSED_PARAMETER")
        trainingEnergy: Double,
        @Suppress("UNUSED_PARAMETER")
        dietKcalDiff: Double,
        @Suppress("UNUSED_PARAMETER")
        consumptionEnergy: Double,
        remainingEnergy: Double,
        energyState: ReferenceCriteriaState,
        @Suppress("UNUSED_PARAMETER")
        displayCarbGrams: Double,
        @Suppress("UNUSED_PARAMETER")
        proteinGrams: Double,
        @Suppress("UNUSED_PARAMETER")
        fatGrams: Double,
        purineOrUricAcidMg: Double,
        @Suppress("UNUSED_PARAMETER")
        tableDisplayCarbGrams: Double,
        @Suppress("UNUSED_PARAMETER")
        tableProteinGrams: Double,
        @Suppress("UNUSED_PARAMETER")
        tableFatGrams: Double,
        tablePurineOrUricAcidMg: Double,
        @Suppress("UNUSED_PARAMETER")
        carbState: ReferenceCriteriaState,
        @Suppress("UNUSED_PARAMETER")
        proteinState: ReferenceCriteriaState,
        @Suppress("UNUSED_PARAMETER")
        fatState: ReferenceCriteriaState,
        purineState: ReferenceCriteriaState,
        supportsBarcodeScanner: Boolean,
        @Suppress("UNUSED_PARAMETER")
        isProVersion: Boolean,
        preferPurine: Boolean
    ) {
        // Both branches write to the same three views, overwriting the placeholders from
        // prepareWidgetLayout. The base layout shows only this value and the barcode button; the
        // other parameters are unused here and left to overrides.
        if (preferPurine) {
            displayPurineValue(
                context, remoteViews, R.id.remainingEnergyTextView, R.id.remainingEnergyUnitTextView,
                R.id.remainingEnergyStateIcon, purineOrUricAcidMg, tablePurineOrUricAcidMg, purineState.resourceId
            )
        } else {
            displayEnergyValue(
                context, remoteViews, R.id.remainingEnergyTextView, R.id.remainingEnergyUnitTextView, R.id.remainingEnergyStateIcon,
                remainingEnergy, energyState.resourceId
            )
        }

        // The same visibility rule as prepareWidgetLayout is repeated, so a full refill leaves the
        // button consistent.
        remoteViews.setViewVisibility(R.id.barcodeButton, if (supportsBarcodeScanner) View.VISIBLE else View.GONE)
    }

    /**
     * Given the energy value and the icon, update the relevant widget elements
     *
     * @param context
     * app context
     * @param remoteViews
     * representing the widget layout
     * @param textId
     * the id of the widget element todisplay the energy value
     * @param unitId
     * the id of the widget element todisplay the energy unit
     * @param iconId
     * the id of the widget element todisplay the icon
     * @param energyValue
     * value to display
     * @param iconResId
     * the resource id of the icon to display
     */
    private fun displayEnergyValue(
        context: Context,
        remoteViews: RemoteViews,
        textId: Int,
        unitId: Int,
        iconId: Int,
        energyValue: Double,
        iconResId: Int
    ) {
        // The input is in kcal and may be negative, meaning the requirement is exceeded. The sign
        // is handled here and only the magnitude is converted to the preferred unit. A minus
        // appears only for magnitudes of 0.5 or more, so a tiny deficit prints without a sign.
        var absEnergyValue = energyValue
        var stringVal = ""
        if (absEnergyValue < 0.0) {
            absEnergyValue = -absEnergyValue
            if (absEnergyValue >= 0.5) {
                stringVal = context.getString(R.string.refcriteria_minus)
            }
        }
        val energyVal = UnitConverter.convertEnergy(absEnergyValue, EnergyUnit.KCAL, prefsEnergyUnit)
        stringVal += DecimalUtils.formatClamped(energyVal, 0, false)
        remoteViews.setTextViewText(textId, stringVal)
        // The unit label is always the preferred energy unit, matching the converted number.
        remoteViews.setTextViewText(unitId, prefsEnergyUnit.toString())
        remoteViews.setImageViewResource(iconId, iconResId)
    }

    /**
     * Clip negative, subtract positive remaining purine values from the given
     * values.
     *
     * @param context
     * app context
     * @param remoteViews
     * representing the widget layout
     * @param textId
     * the id of the widget element todisplay the purine value
     * @param unitId
     * the id of the widget element todisplay the purine unit value
     * @param iconId
     * the id of the widget element todisplay the icon
     * @param consumedPurine
     * value of the consumed purine up to the current time from all
     * consumptions
     * @param referencePurine
     * the current requirement for the purine value
     * @param iconResId
     * the resource id of the icon to display
     */
    private fun displayPurineValue(
        context: Context,
        remoteViews: RemoteViews,
        textId: Int,
        unitId: Int,
        iconId: Int,
        consumedPurine: Double,
        referencePurine: Double,
        iconResId: Int
    ) {
        // Remaining purine is the reference minus the consumed amount. A reference of zero or
        // below yields 0, and a consumed amount of zero or below leaves the full reference.
        // Example: reference 500 and consumed 620 give -120, shown as "-120". Consumed 300 gives
        // 200, shown as "<200".
        var remainingPurineValue = referencePurine
        if (referencePurine <= 0.0) {
            remainingPurineValue = 0.0
        } else if (!(consumedPurine <= 0.0)) {
            remainingPurineValue -= consumedPurine
        }
        var displayVal = ""
        // The sign is removed before the unit is picked and converted, so pickWeightUnit and
        // convertWeight only ever see a non-negative amount. Magnitudes below 0.5 get neither "-"
        // nor "<". This keeps a value that prints as zero at zero decimals from carrying a prefix.
        if (remainingPurineValue < 0.0) {
            remainingPurineValue = -remainingPurineValue
            if (remainingPurineValue >= 0.5) {
                displayVal = context.getString(R.string.refcriteria_minus)
            }
        } else if (remainingPurineValue >= 0.5) {
            displayVal = "<"
        }

        val weightUnitPreferred: WeightUnit
        // With weight-unit adjustment enabled, the unit is chosen from the remaining amount in
        // milligrams and the preferred unit system. Otherwise milligrams are always shown.
        if (appContext.getPreferences().isAdjustWeightUnits(context)) {
            val units = WeightUnit.getWeightUnitsForNutrient(prefsUnitSystem)
            weightUnitPreferred = UnitConverter.pickWeightUnit(remainingPurineValue, WeightUnit.MILLIGRAM, *units)
        } else {
            weightUnitPreferred = WeightUnit.MILLIGRAM
        }
        val displayedPurine = UnitConverter.convertWeight(remainingPurineValue, WeightUnit.MILLIGRAM, weightUnitPreferred)
        displayVal += DecimalUtils.formatClamped(displayedPurine, 0, false)
        remoteViews.setTextViewText(textId, displayVal)
        remoteViews.setTextViewText(unitId, weightUnitPreferred.toString())
        remoteViews.setImageViewResource(iconId, iconResId)
    }

    /**
     * Render the widget content based on the current job activity rate.
     *
     * @param context
     * app context
     * @param allWidgetIds
     * the active widget ids
     * @param jobActivityRateId
     * the job activity rate identifier to look up the rate
     * @param updateCallback
     * optional callback informed when the update is done
     */
    private fun displayValues(
        context: Context,
        allWidgetIds: IntArray,
        jobActivityRateId: Long?,
        updateCallback: IDataAccessCallback<Boolean>?
    ) {
        val preferences = appContext.getPreferences()
        // A null rate id falls back to JobActivityRate.NONE.
        val jobActivityRate = if (jobActivityRateId == null) JobActivityRate.NONE else JobActivityRate.getJobActivityRateForId(jobActivityRateId)
        // Loading is a strict chain: body weight, the diet assistant event for the date, that
        // day's consumptions and trainings, the training summary, then the nutrition summary. A
        // missing weight, training summary or day summary ends the chain with success TRUE. The
        // widgets then keep the placeholders set in doUpdate. Any failure or cancellation is
        // forwarded to updateCallback unchanged.
        BodyWeightLoader.getWeightByDate(null, appContext.getDataAccess(), object : IDataAccessCallback<BodyWeight> {
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            override fun onSuccess(bodyWeight: BodyWeight?) {
                if (bodyWeight == null) {
                    updateCallback?.onSuccess(java.lang.Boolean.TRUE)
                    return
                }
                val weight = bodyWeight.getWeightKg()
                // The assistant event is loaded for the displayed date, not the weight's date.
                DietAssistantEvents.loadAssistantEvent(context, appContext, date, object : IDataAccessCallback<EventDietAssistant> {
                    override fun callOnSuccessFromUiThread(): Boolean {
                        return false
                    }

                    override fun onSuccess(dietAssiEvent: EventDietAssistant) {
                        appContext.getDataAccess().getAllConsumptionsAndTrainings(
                            context, appContext, object : IDataAccessCallback<List<IIdProvider>> {
                                override fun callOnSuccessFromUiThread(): Boolean {
                                    return false
                                }

                                override fun onSuccess(dayResult: List<IIdProvider>?) {
                                    TrainingStatistics.loadSummaryForContext(
                                        context,
                                        appContext,
                                        object : IDataAccessCallback<TrainingStatisticsSummary> {
                                            override fun callOnSuccessFromUiThread(): Boolean {
                                                return false
                                            }

                                            override fun onSuccess(trainingSummary: TrainingStatisticsSummary?) {
                                                if (trainingSummary == null) {
                                                    updateCallback?.onSuccess(java.lang.Boolean.TRUE)
                                                    return
                                                }
                                                // Only Consumption entries feed the nutrition
                                                // summary. The training summary above receives the
                                                // unfiltered mixed list.
                                                val consumptionsList = ArrayList<Consumption>()
                                                if (dayResult != null) {
                                                    for (nutrientHolder in dayResult) {
                                                        if (nutrientHolder is Consumption) {
                                                            consumptionsList.add(nutrientHolder)
                                                        }
                                                    }
                                                }
                                                NutritionSummarizer().loadSummaries(
                                                    context, appContext,
                                                    object : IDataAccessCallback<StatisticsSummary> {
                                                        // This is the only step in the chain that returns
                                                        // true here; all earlier steps return false.
                                                        override fun callOnSuccessFromUiThread(): Boolean {
                                                            return true
                                                        }

                                                        override fun onSuccess(daySummary: StatisticsSummary?) {
                                                            if (daySummary == null) {
                                                                updateCallback?.onSuccess(java.lang.Boolean.TRUE)
                                                                return
                                                            }
                                                            displayEnergyAndNutritionSummaryInternal(
                                                                context, allWidgetIds, weight, daySummary,
                                                                trainingSummary, jobActivityRate!!, dietAssiEvent
                                                            )
                                                            updateCallback?.onSuccess(java.lang.Boolean.TRUE)
                                                        }

                                                        override fun onFailure(error: IDataAccessError) {
                                                            updateCallback?.onFailure(error)
                                                        }

                                                        override fun onCancelled() {
                                                            updateCallback?.onCancelled()
                                                        }
                                                    },
                                                    preferences.getWwPointsSystem(context),
                                                    preferences.isCarbsIncludeFiber(context),
                                                    preferences.isWaterFromLiquidsOnly(context),
                                                    date, date, null, null, consumptionsList
                                                )
                                            }

                                            override fun onFailure(error: IDataAccessError) {
                                                updateCallback?.onFailure(error)
                                            }

                                            override fun onCancelled() {
                                                updateCallback?.onCancelled()
                                            }
                                        },
                                        date,
                                        date,
                                        null,
                                        null,
                                        dayResult
                                    )
                                }

                                override fun onFailure(error: IDataAccessError) {
                                    updateCallback?.onFailure(error)
                                }

                                override fun onCancelled() {
                                    updateCallback?.onCancelled()
                                }
                            },
                            date, date, weight, true, null
                        )
                    }

                    override fun onFailure(error: IDataAccessError) {
                        updateCallback?.onFailure(error)
                    }

                    override fun onCancelled() {
                        updateCallback?.onCancelled()
                    }
                })
            }

            override fun onFailure(error: IDataAccessError) {
                updateCallback?.onFailure(error)
            }

            override fun onCancelled() {
                updateCallback?.onCancelled()
            }
        }, date, false)
    }

    /**
     * Load the current day's job activity definition, falling back to the one
     * of a week ago and then to yesterday's.
     *
     * @param callback
     * instance to return the result to
     */
    private fun getJobActivity(callback: IDataAccessCallback<Long>) {
        appContext.getDataAccess().getJobActivity(null, object : IDataAccessCallback<JobActivity> {
            override fun callOnSuccessFromUiThread(): Boolean {
                return true
            }

            override fun onSuccess(jobActivity: JobActivity?) {
                if (jobActivity != null) {
                    callback.onSuccess(jobActivity.getJobActivityRateId())
                    return
                }
                // Lookup order is the displayed day, then seven days earlier, then yesterday, and
                // finally JobActivityRate.NONE when all three are empty. A failure or cancellation
                // at any step ends the chain without trying the later dates.
                val calendar = Calendar.getInstance()
                calendar.setTime(date.toDate())
                calendar.add(Calendar.DATE, -7)
                val lastWeek = calendar.getTime()
                val lastWeekDate = DateNoTime(lastWeek)
                appContext.getDataAccess().getJobActivity(null, object : IDataAccessCallback<JobActivity> {
                    override fun callOnSuccessFromUiThread(): Boolean {
                        return true
                    }

                    override fun onSuccess(dayResult: JobActivity?) {
                        if (dayResult != null) {
                            callback.onSuccess(dayResult.getJobActivityRateId())
                            return
                        }
                        // Resets the shared calendar to the displayed date before subtracting.
                        // Without this the second step would count from the week-ago date and ask
                        // for eight days back instead of yesterday.
                        calendar.setTime(date.toDate())
                        calendar.add(Calendar.DATE, -1)
                        val yesterday = calendar.getTime()
                        val yesterdayDate = DateNoTime(yesterday)
                        appContext.getDataAccess().getJobActivity(null, object : IDataAccessCallback<JobActivity> {
                            override fun callOnSuccessFromUiThread(): Boolean {
                                return true
                            }

                            override fun onSuccess(jobActivity: JobActivity?) {
                                val jobActivityRateId: Long
                                if (jobActivity != null) {
                                    jobActivityRateId = jobActivity.getJobActivityRateId()
                                } else {
                                    jobActivityRateId = JobActivityRate.NONE.id
                                }
                                callback.onSuccess(jobActivityRateId)
                            }

                            override fun onFailure(error: IDataAccessError) {
                                callback.onFailure(error)
                            }

                            override fun onCancelled() {
                                callback.onCancelled()
                            }
                        }, yesterdayDate)
                    }

                    override fun onFailure(error: IDataAccessError) {
                        callback.onFailure(error)
                    }

                    override fun onCancelled() {
                        callback.onCancelled()
                    }
                }, lastWeekDate)
            }

            override fun onFailure(error: IDataAccessError) {
                callback.onFailure(error)
            }

            override fun onCancelled() {
                callback.onCancelled()
            }
        }, date)
    }

    /**
     * Updates the widget statistics values and registers click listeners
     * depending on the given arguments.
     *
     * @param context
     * the application's context
     * @param allWidgetIds
     * the widget IDs to update, or `null` to skip the update
     * @param performServerSync
     * whether a server sync shall be performed
     * @param rescheduleAlarm
     * indicate the alarm is to be scheduled again on this update run
     * @param updateCallback
     * optional callback
     */
    fun doUpdate(
        context: Context,
        allWidgetIds: IntArray?,
        performServerSync: Boolean,
        rescheduleAlarm: Boolean,
        updateCallback: IDataAccessCallback<Boolean>?
    ) {
        // The units, purine preference, formats and date are refreshed first on every run. All
        // later methods read them, and the lateinit fields throw if another method runs before the
        // first doUpdate.
        val preferences = appContext.getPreferences()
        prefsEnergyUnit = preferences.getEnergyUnit(context)
        prefsUnitSystem = preferences.getUnitSystem(context)
        isDisplayPurine = preferences.isPurine(context)
        dateFormat = ShortDateWithDayOfWeekFormat(context)
        dayOfWeekDateFormat = SimpleDateFormat("EE", LocaleUtil.getDefault(LocaleUtil.Category.FORMAT))
        date = DateNoTime()
        // The alarm is rescheduled before the null check, so it happens even when there are no
        // widgets to draw.
        if (rescheduleAlarm) {
            rescheduleAlarm(context)
        }
        if (allWidgetIds == null) {
            updateCallback?.onSuccess(java.lang.Boolean.TRUE)
            return
        }
        val edition = appContext.getEdition()
        val isWorld = CcnfEdition.WORLD == edition
        val isPurine = CcnfEdition.PURINE == edition
        val proVersion = appContext.isProVersion(
            context,
            FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
            FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO
        )
        val isGarmeRa = preferences.isGarmeRaActive(context)
        val widgetManager = AppWidgetManager.getInstance(context)
        val idCount = allWidgetIds.size
        // Every widget first gets empty texts, the help icon and working buttons. They stay usable
        // while the values load asynchronously, and keep this state if loading ends early.
        for (i in 0 until idCount) {
            val appWidgetId = allWidgetIds[i]
            val widgetView = RemoteViews(context.getPackageName(), getWidgetLayoutId())
            prepareWidgetLayout(widgetView, !isPurine)
            // updateAppWidget replaces the whole RemoteViews, so click intents must be attached
            // again on every update, or the buttons lose them.
            registerClickListeners(context, widgetView, allWidgetIds, i, isWorld, isGarmeRa, proVersion)
            widgetManager.updateAppWidget(appWidgetId, widgetView)
        }
        if (!performServerSync) {
            getJobActivity(object : IDataAccessCallback<Long> {
                override fun callOnSuccessFromUiThread(): Boolean {
                    return false
                }

                override fun onSuccess(jobActivityRateId: Long?) {
                    displayValues(context, allWidgetIds, jobActivityRateId, updateCallback)
                }

                override fun onFailure(error: IDataAccessError) {
                    updateCallback?.onFailure(error)
                }

                override fun onCancelled() {
                    updateCallback?.onCancelled()
                }
            })
            return
        }
        // With Google Health active, the sync runs in WidgetServerSyncActivity, and success is
        // reported right away without loading values here. In the WORLD edition, a sync limited to
        // the displayed day is started, and the widgets are refreshed from its callback.
        if (isGarmeRa) {
            val serverSyncIntent = Intent(context, WidgetServerSyncActivity::class.java)
            serverSyncIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(serverSyncIntent)
            updateCallback?.onSuccess(java.lang.Boolean.TRUE)
        } else if (isWorld) {
            // whatever the sync result, refresh the widgets afterwards
            val delegationCallback = IServerSyncCallback { _ ->
                appContext.getDataAccess().updateWidgets(application, context, appContext)
                updateCallback?.onSuccess(java.lang.Boolean.TRUE)
            }
            // Start and end are the same day, so only the displayed day's data types are synced.
            val serverConfig = ServerSyncConfig()
            serverConfig.startDate = date.toDate()
            serverConfig.endDate = date.toDate()
            serverConfig.syncConsumptions = true
            serverConfig.syncTrainings = true
            serverConfig.syncJobActivities = true
            serverConfig.syncWeightDiary = true
            serverConfig.syncEvents = true
            appContext.getServerSyncManager()
                .performServerSync(
                    CalneNiaStaticApplication.getInstance(application, context).getApplicationDelegate(),
                    context,
                    appContext,
                    delegationCallback,
                    serverConfig
                )
        }
    }

    /**
     * Layout to be used for the widget
     *
     * @return the id of the widget layout resource to be used
     */
    protected open fun getWidgetLayoutId(): Int {
        // An overriding layout must still contain every view id this class writes to or attaches
        // click intents to.
        return R.layout.widget_free
    }

    /**
     * Clears the displayed values and shows or hides the barcode button.
     *
     * @param remoteViews
     * representing the widget layout
     * @param supportsBarcodeScanner
     * the current edition offers access to barcode scanner
     * functionalities
     */
    protected open fun prepareWidgetLayout(
        remoteViews: RemoteViews, supportsBarcodeScanner: Boolean
    ) {
        // Empty texts and the help icon mark values that are not loaded yet.
        // fillWidgetLayoutWithValues later overwrites exactly these views.
        remoteViews.setTextViewText(R.id.remainingEnergyTextView, "")
        remoteViews.setTextViewText(R.id.remainingEnergyUnitTextView, "")
        remoteViews.setImageViewResource(R.id.remainingEnergyStateIcon, R.drawable.help)
        remoteViews.setViewVisibility(R.id.barcodeButton, if (supportsBarcodeScanner) View.VISIBLE else View.GONE)
    }

    /**
     * Registers click listeners on the widget for all actions.
     *
     * @param context
     * the application's context
     * @param remoteViews
     * representing the widget layout
     * @param allWidgetIds
     * the array of all currently active widget IDs
     * @param index
     * the index of the widget being updated
     * @param isOnlineApp
     * the current edition is the online version using a backend
     * @param isExternalTransferActive
     * external data sync -- a backend or Google Health -- is active
     * @param isProVersion
     * whether a license has been detected with PRO version
     * features
     */
    protected open fun registerClickListeners(
        context: Context,
        remoteViews: RemoteViews,
        allWidgetIds: IntArray,
        index: Int,
        isOnlineApp: Boolean,
        isExternalTransferActive: Boolean,
        @Suppress("UNUSED_PARAMETER") isProVersion: Boolean
    ) {
        // only the first 7 widgets get click listeners
        if (index < 7) {
            // pending intents need distinct request codes per widget
            val widgetIdMultiplier = index * 10000
            // a barcode scan button
            var intentOnClick = Intent(context, WidgetDelegationActivity::class.java)
            intentOnClick.putExtra("command", "scanBarcode")
            // NEW_TASK is needed to start an activity from the widget's PendingIntent. CLEAR_TASK
            // starts WidgetDelegationActivity in a fresh task each time.
            intentOnClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // FLAG_IMMUTABLE fixes the intent contents, which Android requires apps targeting API
            // 31 or higher to declare.
            var intentOnClickPending = PendingIntent.getActivity(
                context, widgetIdMultiplier + 1000, intentOnClick, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.barcodeButton, intentOnClickPending)

            // an eat button
            intentOnClick = Intent(context, WidgetDelegationActivity::class.java)
            intentOnClick.putExtra("command", "addConsumption")
            intentOnClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intentOnClickPending = PendingIntent.getActivity(
                context, widgetIdMultiplier + 1001, intentOnClick, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.addConsumptionButton, intentOnClickPending)

            // an activity button
            intentOnClick = Intent(context, WidgetDelegationActivity::class.java)
            intentOnClick.putExtra("command", "addTraining")
            intentOnClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intentOnClickPending = PendingIntent.getActivity(
                context, widgetIdMultiplier + 1002, intentOnClick, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.addTrainingButton, intentOnClickPending)

            // a day button
            intentOnClick = Intent(context, WidgetDelegationActivity::class.java)
            intentOnClick.putExtra("command", "myDay")
            intentOnClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intentOnClickPending = PendingIntent.getActivity(
                context, widgetIdMultiplier + 1003, intentOnClick, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.myDayButton, intentOnClickPending)

            // an analysis button
            intentOnClick = Intent(context, WidgetDelegationActivity::class.java)
            intentOnClick.putExtra("command", "analysis")
            intentOnClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intentOnClickPending = PendingIntent.getActivity(
                context, widgetIdMultiplier + 1004, intentOnClick, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.analysisButton, intentOnClickPending)

            // a refresh button
            intentOnClick = Intent(context, FreeWidgetUpdateReceiver::class.java)
            intentOnClick.putExtra("appWidgetIds", allWidgetIds)
            // A manual refresh syncs first when the edition is online or Google Health transfer is
            // active. It passes rescheduleAlarm false, so tapping refresh leaves the alarm
            // schedule untouched.
            intentOnClick.putExtra("performServerSync", isOnlineApp || isExternalTransferActive)
            intentOnClick.putExtra("rescheduleAlarm", false)
            // The refresh broadcast uses FLAG_UPDATE_CURRENT instead of FLAG_CANCEL_CURRENT. The
            // existing PendingIntent is kept and only its extras are replaced, so it always
            // carries the latest widget id list and sync flag.
            intentOnClickPending = PendingIntent.getBroadcast(
                context, widgetIdMultiplier + 1005, intentOnClick,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.refreshButton, intentOnClickPending)

            // remaining energy label opens the dashboard
            intentOnClick = Intent(context, WidgetDelegationActivity::class.java)
            intentOnClick.putExtra("command", "dashboard")
            intentOnClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intentOnClickPending = PendingIntent.getActivity(
                context, widgetIdMultiplier + 1006, intentOnClick, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.remainingEnergyLabel, intentOnClickPending)

            // remaining energy text also opens the dashboard
            intentOnClick = Intent(context, WidgetDelegationActivity::class.java)
            intentOnClick.putExtra("command", "dashboard")
            intentOnClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intentOnClickPending = PendingIntent.getActivity(
                context, widgetIdMultiplier + 1007, intentOnClick, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.remainingEnergyTextView, intentOnClickPending)

            // also the unit text
            intentOnClick = Intent(context, WidgetDelegationActivity::class.java)
            intentOnClick.putExtra("command", "dashboard")
            intentOnClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intentOnClickPending = PendingIntent.getActivity(
                context, widgetIdMultiplier + 1008, intentOnClick, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.remainingEnergyUnitTextView, intentOnClickPending)

            // also the state icon
            intentOnClick = Intent(context, WidgetDelegationActivity::class.java)
            intentOnClick.putExtra("command", "dashboard")
            intentOnClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intentOnClickPending = PendingIntent.getActivity(
                context, widgetIdMultiplier + 1009, intentOnClick, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.remainingEnergyStateIcon, intentOnClickPending)
        }
    }

    /**
     * Reschedule the alarm
     *
     * @param context
     * the application's context
     */
    protected open fun rescheduleAlarm(context: Context) {
        WidgetSchedulerUtil.scheduleAlarm(
            context,
            FreeWidgetProvider::class.java, FreeWidgetUpdateReceiver::class.java, 4000
        )
    }
}
