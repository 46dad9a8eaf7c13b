/*
 * Completes one day's export list from the loaded consumptions and trainings, adding to the list
 * begun by DayLoadCallback and delivering it through the outer callback. handleEntries splits the
 * entries by type and converts them with ExportThread helpers. When meals are off, the items are
 * appended as they are. Otherwise the consumptions, plus the trainings if the meal config asks for
 * it, are grouped under the configured meals, and each meal gets a summary row first. Trainings
 * that are not grouped into meals get their own summary section at the end.
 */
package app.export

import export.ExportConsumption
import export.ExportMeal
import export.ExportTraining
import export.DatedEntry
import java.util.ArrayList
import java.util.HashMap
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.io.data.Consumption
import org.calnenia.ccnf.common.io.data.Training
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.io.prefs.Meal
import org.calnenia.ccnf.common.io.prefs.MealPresets
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem

internal class MealSummaryCallback(
    private val exportThread: ExportThread,
    private val callback: IDataAccessCallback<List<Any>>,
    private val result: MutableList<Any>,
    private val preferences: CcnfPreferences,
    private val fakeExpressEnergyFoodId: Long,
    private val fakeExpressLegacyEnergyFoodId: Long,
    private val wwPointsSystem: WwPointsSystem?,
    private val carbsIncludeFiber: Boolean,
    private val edition: CcnfEdition,
    private val oxalicAcidTrafficLight: Boolean,
    private val energyWeightKg: Double,
    private val fakeExpressSportId: Long,
    private val considerBEN4Trainings: Boolean,
    private val weightKg: Double,
    private val date: DateNoTime,
) : IDataAccessCallback<List<IIdProvider>> {
    /**
     * Each path ends in exactly one call to the outer callback: onCancelled, or onSuccess with the
     * list.
     */
    fun handleEntries(entries: List<IIdProvider>?) {
        if (exportThread.activity.isFinishing) {
            callback.onCancelled()
            return
        }

        // A null entry list still counts as success and leaves the list with only what
        // DayLoadCallback put in.
        if (entries == null) {
            callback.onSuccess(result)
            return
        }

        val consumptionList: MutableList<IIdProvider> = ArrayList()
        val trainingList: MutableList<IIdProvider> = ArrayList()
        // Entries that are neither a Consumption nor a Training are dropped.
        for (idProvider in entries) {
            if (idProvider is Consumption) {
                consumptionList.add(idProvider)
            } else if (idProvider is Training) {
                trainingList.add(idProvider)
            }
        }

        val mealConfig = preferences.getMealConfig(exportThread.activity)
        // With meals off, items get a null meal name, consumptions come before trainings, and
        // trainings use the energy basis weight.
        if (MealPresets.OFF == mealConfig.preset) {
            val consumptions: List<DatedEntry> = ExportThread.toConsumptionItemsFor(
                exportThread,
                consumptionList,
                null,
                fakeExpressEnergyFoodId,
                fakeExpressLegacyEnergyFoodId,
                wwPointsSystem,
                carbsIncludeFiber,
                edition,
                oxalicAcidTrafficLight
            )
            result.addAll(consumptions)
            val trainings = ExportThread.toTrainingItemsFor(
                exportThread,
                trainingList, null, energyWeightKg, fakeExpressSportId, considerBEN4Trainings
            )
            result.addAll(trainings)
            callback.onSuccess(result)
            return
        }

        val itemsToProcess: MutableList<DatedEntry> = ArrayList()

        val consumptions: List<DatedEntry> = ExportThread.toConsumptionItemsFor(
            exportThread,
            consumptionList,
            null,
            fakeExpressEnergyFoodId,
            fakeExpressLegacyEnergyFoodId,
            wwPointsSystem,
            carbsIncludeFiber,
            edition,
            oxalicAcidTrafficLight
        )
        itemsToProcess.addAll(consumptions)

        // Only in this case are trainings grouped into meals by time; otherwise they go into the
        // separate section further down.
        if (mealConfig.isApplyToTrainings) {
            val trainings = ExportThread.toTrainingItemsFor(
                exportThread,
                trainingList, null, weightKg, fakeExpressSportId, considerBEN4Trainings
            )
            itemsToProcess.addAll(trainings)
        }

        // Assign each entry to a meal
        val mealItems: MutableMap<Meal, MutableList<DatedEntry>> = HashMap()
        val count = itemsToProcess.size
        var i = 0
        while (i < count) {
            val item = itemsToProcess[i]
            // An item whose date matches no meal is left out of the result entirely.
            var matchingMeal = mealConfig.getMatchingMeal(item.date)
            if (matchingMeal != null) {
                // Each meal's list is created on first use, and its items keep their order:
                // consumptions first, then trainings.
                var mapItems = mealItems[matchingMeal]
                if (mapItems == null) {
                    mapItems = ArrayList()
                    mealItems[matchingMeal] = mapItems
                }
                mapItems.add(item)
            }
            i++
        }

        // The buffer is emptied here so it can collect the separate training section below.
        itemsToProcess.clear()

        // Every configured meal gets a summary row, in the config's order, even when it has no
        // items. For example, meals breakfast and lunch with two breakfast consumptions give [job
        // activity, breakfast summary, c1, c2, lunch summary].
        for (meal in mealConfig.meals) {
            val mappedItems: List<DatedEntry>? = mealItems[meal]

            val mealSummary: DatedEntry = ExportMeal.FACTORY.createFromMeal(
                meal, mappedItems, date.toDate()
            )
            result.add(mealSummary)

            // Only ExportConsumption and ExportTraining items are tagged with the meal's name
            // before they follow their summary row.
            if (mappedItems != null && !mappedItems.isEmpty()) { // Add the items
                for (item in mappedItems) {
                    if (item is ExportConsumption) {
                        item.mealName = meal.name
                    } else if (item is ExportTraining) {
                        item.mealName = meal.name
                    }
                }
                result.addAll(mappedItems)
            }
        }

        // Here the trainings were not grouped, so they form one extra section named by the
        // meal_summary_trainings string, with a summary built from the training items and placed
        // before them.
        if (!mealConfig.isApplyToTrainings) {
            // An IllegalStateException or NullPointerException in this section is swallowed, so
            // the list is still delivered, without whatever part of the section had not yet been
            // added.
            try {
                val trainingsName =
                    exportThread.activity.getString(R.string.meal_summary_trainings)
                val trainings = ExportThread.toTrainingItemsFor(
                    exportThread,
                    trainingList,
                    trainingsName,
                    energyWeightKg,
                    fakeExpressSportId,
                    considerBEN4Trainings
                )
                itemsToProcess.addAll(trainings)
                var mealSummary: DatedEntry = ExportMeal.FACTORY.createFromConsumptions(
                    trainingsName, itemsToProcess, date.toDate()
                )
                result.add(mealSummary)
                result.addAll(itemsToProcess)
            } catch (ignored: IllegalStateException) {
            } catch (ignored: NullPointerException) {
            }

            itemsToProcess.clear()
        }

        callback.onSuccess(result)
    }

    override fun callOnSuccessFromUiThread(): Boolean {
        return false
    }

    override fun onCancelled() {
        callback.onCancelled()
    }

    override fun onFailure(error: IDataAccessError) {
        callback.onFailure(error)
    }

    override fun onSuccess(result: List<IIdProvider>?) {
        handleEntries(result)
    }
}
