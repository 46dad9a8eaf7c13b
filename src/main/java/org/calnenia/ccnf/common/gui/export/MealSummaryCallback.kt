/*
 * Completes the day's export rows from the loaded consumptions and trainings. With meal presets
 * off, consumption rows and then training rows follow the day header. Otherwise, entries are
 * grouped by the meal that mealConfig.getMatchingMeal returns for their date and are emitted meal
 * by meal, each group after a MealSummaryEntry. Trainings are either grouped with the meals or
 * listed under a separate trainings summary. The rows list arrives from DayEntryCallback already
 * holding the header, and every path that is not cancelled hands it to the outer callback's
 * onSuccess.
 */
package org.calnenia.ccnf.common.gui.export

import java.util.HashMap

import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.model.entries.ConsumptionEntry
import org.calnenia.ccnf.common.model.entries.MealSummaryEntry
import org.calnenia.ccnf.common.model.entries.TrainingEntry
import org.calnenia.ccnf.common.model.entries.ExportEntry
import org.calnenia.ccnf.common.io.data.Consumption
import org.calnenia.ccnf.common.io.data.Training
import org.calnenia.ccnf.common.io.prefs.Meal
import org.calnenia.ccnf.common.io.prefs.MealConfig
import org.calnenia.ccnf.common.io.prefs.MealPresets

internal class MealSummaryCallback(
    private val dayEntryCallback: DayEntryCallback,
    private val rows: MutableList<Any>
) : IDataAccessCallback<List<IIdProvider>> {

    override fun onSuccess(objects: List<IIdProvider>?) {
        if (dayEntryCallback.bodyWeightCallback.jobActivityCallback.thread.activity.isFinishing) {
            dayEntryCallback.bodyWeightCallback.jobActivityCallback.callback.onCancelled()
            return
        }
        // A null result still completes the export, with the header rows only.
        if (objects == null) {
            dayEntryCallback.bodyWeightCallback.jobActivityCallback.callback.onSuccess(rows)
            return
        }
        // The mixed result is split by type; objects that are neither Consumption nor Training are
        // dropped.
        val consumptions = objects
            .filter { it is Consumption }
            .map { it as Consumption }
        val trainings = objects
            .filter { it is Training }
            .map { it as Training }
        val mealConfig: MealConfig = dayEntryCallback.bodyWeightCallback.jobActivityCallback.preferences.getMealConfig(dayEntryCallback.bodyWeightCallback.jobActivityCallback.thread.activity)
        if (MealPresets.OFF == mealConfig.getPreset()) {
            rows.addAll(ExportThread.buildConsumptionRowsOf(dayEntryCallback.bodyWeightCallback.jobActivityCallback.thread, consumptions, null, dayEntryCallback.bodyWeightCallback.jobActivityCallback.rangeStart, dayEntryCallback.bodyWeightCallback.jobActivityCallback.rangeEnd, dayEntryCallback.bodyWeightCallback.jobActivityCallback.system, dayEntryCallback.bodyWeightCallback.jobActivityCallback.includeDetails, dayEntryCallback.bodyWeightCallback.jobActivityCallback.edition))
            // Training rows here use the body weight rather than the training weight, and get no
            // meal name.
            rows.addAll(ExportThread.buildTrainingRowsOf(dayEntryCallback.bodyWeightCallback.jobActivityCallback.thread, trainings, null, dayEntryCallback.bodyWeightWeight, dayEntryCallback.bodyWeightCallback.jobActivityCallback.trainingTime, dayEntryCallback.bodyWeightCallback.jobActivityCallback.trainingFlag))
            dayEntryCallback.bodyWeightCallback.jobActivityCallback.callback.onSuccess(rows)
            return
        }
        // allEntries first collects every entry to be grouped; it is then cleared and reused for
        // the separate trainings section.
        val allEntries = mutableListOf<ExportEntry>()
        allEntries.addAll(ExportThread.buildConsumptionRowsOf(dayEntryCallback.bodyWeightCallback.jobActivityCallback.thread, consumptions, null, dayEntryCallback.bodyWeightCallback.jobActivityCallback.rangeStart, dayEntryCallback.bodyWeightCallback.jobActivityCallback.rangeEnd, dayEntryCallback.bodyWeightCallback.jobActivityCallback.system, dayEntryCallback.bodyWeightCallback.jobActivityCallback.includeDetails, dayEntryCallback.bodyWeightCallback.jobActivityCallback.edition))
        // Training rows are grouped with meals only when the meal config applies to trainings, and
        // in that case they are built with the training weight.
        if (mealConfig.isApplyToTrainings()) {
            allEntries.addAll(ExportThread.buildTrainingRowsOf(dayEntryCallback.bodyWeightCallback.jobActivityCallback.thread, trainings, null, dayEntryCallback.trainingWeight, dayEntryCallback.bodyWeightCallback.jobActivityCallback.trainingTime, dayEntryCallback.bodyWeightCallback.jobActivityCallback.trainingFlag))
        }
        val groupedEntries = HashMap<Meal, MutableList<ExportEntry>>()
        for (jobActivity in allEntries) {
            val aMeal = mealConfig.getMatchingMeal(jobActivity.getDate())
            // An entry for which no meal matches appears nowhere in the output.
            if (aMeal != null) {
                // The list is created on first use, so each meal with at least one matching entry
                // owns exactly one list.
                val list = groupedEntries[aMeal] ?: mutableListOf<ExportEntry>().also { groupedEntries[aMeal] = it }
                list.add(jobActivity)
            }
        }
        allEntries.clear()
        // Meals are emitted in getMeals order. A meal with no entries still gets its summary row,
        // built with a null list.
        for (meal in mealConfig.getMeals()) {
            val mealEntries = groupedEntries[meal]
            rows.add(MealSummaryEntry.ofMeal(meal, mealEntries, dayEntryCallback.bodyWeightCallback.jobActivityCallback.date))
            if (mealEntries != null) {
                if (mealEntries.isNotEmpty()) {
                    for (entry in mealEntries) {
                        // Each entry is tagged with its meal name; entries that are neither
                        // ConsumptionEntry nor TrainingEntry are added without a name.
                        val aCons = entry as? ConsumptionEntry
                        if (aCons != null) {
                            aCons.setMealName(meal.getName())
                            continue
                        }
                        val aTraining = entry as? TrainingEntry
                        if (aTraining != null) {
                            aTraining.setMealName(meal.getName())
                        }
                    }
                    rows.addAll(mealEntries)
                }
            }
        }
        // When trainings are kept apart, they are built with the body weight and with the
        // trainings title as meal name, then listed under their own summary row.
        if (!mealConfig.isApplyToTrainings) {
            // A failure in this section drops only the trainings part; the meal rows above are
            // kept and success is still reported.
            try {
                val mealName = dayEntryCallback.bodyWeightCallback.jobActivityCallback.thread.activity.getString(R.string.meal_summary_trainings)
                allEntries.addAll(ExportThread.buildTrainingRowsOf(dayEntryCallback.bodyWeightCallback.jobActivityCallback.thread, trainings, mealName, dayEntryCallback.bodyWeightWeight, dayEntryCallback.bodyWeightCallback.jobActivityCallback.trainingTime, dayEntryCallback.bodyWeightCallback.jobActivityCallback.trainingFlag))
                rows.add(MealSummaryEntry.ofTitle(mealName, allEntries, dayEntryCallback.bodyWeightCallback.jobActivityCallback.date))
                rows.addAll(allEntries)
            } catch (e: IllegalStateException) {
                // the trainings summary is left out on failure
            } catch (e: NullPointerException) {
                // the trainings summary is left out on failure
            }
            // Leaves allEntries empty after the section; its entries already live on in rows.
            allEntries.clear()
        }
        dayEntryCallback.bodyWeightCallback.jobActivityCallback.callback.onSuccess(rows)
    }

    override fun onCancelled() {
        dayEntryCallback.bodyWeightCallback.jobActivityCallback.callback.onCancelled()
    }

    override fun onFailure(error: IDataAccessError) {
        dayEntryCallback.bodyWeightCallback.jobActivityCallback.callback.onFailure(error)
    }

    override fun callOnSuccessFromUiThread(): Boolean {
        return false
    }
}
