/*
 * Last step of loading the day list. It splits the loaded consumptions and trainings, builds the
 * ordered list of DayEntry rows, and posts that list to the main looper so the fragment can swap
 * its adapter. When meals are off, entries are listed flat, followed by the placeholder rows for
 * adding items. When meals are on, entries are grouped under one header row per configured meal,
 * and the meal expand state decides whether a meal's entries follow its header. Trainings are
 * either grouped with the meals or get a header of their own. The results list is created by
 * FlagCallback and filled here.
 */
package org.calnenia.ccnf.common.gui.myday;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.myday.DayEntry;
import app.myday.DaySummaryCalculator;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.MealConfig;
import org.calnenia.ccnf.common.io.prefs.MealPresets;
import org.calnenia.ccnf.common.logic.myday.DisplayProperty;

class ConsumptionListCallback implements IDataAccessCallback {

    final FlagCallback flagCallback;
    /**
     * Starts empty; it is the list FlagCallback created for this load. It is filled in place and
     * then handed to the adapter on the UI thread.
     */
    final List results;

    ConsumptionListCallback(FlagCallback flagCallback, List results) {
        this.flagCallback = flagCallback;
        this.results = results;
    }

    // case: consumptions/trainings have been loaded
    // after the weight has been loaded: background-thread
    public void handleLoadedItems(List pResults) {

        final MyDayActivity awActivity = flagCallback.bodyWeightCallback.jobActivityCallback.activity;
        // Rows are not built for an activity that is closing.
        if (awActivity.isFinishing()) {
            return;
        }

        final List consumptions = new ArrayList<>();
        final List trainings = new ArrayList<>();
        // Splits the loaded items by type. Objects that are neither Consumption nor Training are
        // dropped, and the relative order within each type is kept.
        for (final IIdProvider data : (List<IIdProvider>) pResults) {
            if (data instanceof Consumption) {
                final Consumption consumption = (Consumption) data;
                consumptions.add(consumption);
            }
            else if (data instanceof Training) {
                final Training training = (Training) data;
                trainings.add(training);
            }
        }

        final MyDayFragment fragment = flagCallback.bodyWeightCallback.jobActivityCallback.fragment;
        final MealConfig mealConfiguration = flagCallback.bodyWeightCallback.jobActivityCallback.preferences.getMealConfig(flagCallback.bodyWeightCallback.jobActivityCallback.activity);
        // Only the preset decides the branch. A preset other than OFF takes the meal branch even
        // when the meal list is empty, in which case no meal header is added.
        final boolean mealsOff = (MealPresets.OFF.equals(mealConfiguration.getPreset()));

        // -----------------------------------------------------------------
        // no meals active
        // -----------------------------------------------------------------
        if (mealsOff) {
            final List linearSummary = fragment.wrapConsumptions(consumptions);
            final List linearSummaryTrainings = fragment.wrapTrainings(trainings);

            // Consumptions come before trainings. For example, 2 consumptions and 1 training give
            // [c1, c2, t1, add consumption, add training], and no items at all give [empty, add
            // consumption, add training].
            results.addAll(linearSummary);
            results.addAll(linearSummaryTrainings);
            if (results.isEmpty()) {
                results.add(fragment.emptyListItem);
            }
            results.add(fragment.addConsumptionItem);
            results.add(fragment.addTrainingItem);

            // returning to UI thread for adapter
            final Handler uiHandler = new Handler(Looper.getMainLooper());
            Runnable applyNow = () -> applyLoadedItems(flagCallback.bodyWeightCallback.jobActivityCallback.time,
                    flagCallback.bodyWeightCallback.jobActivityCallback.activity, results,
                    flagCallback.bodyWeightCallback.jobActivityCallback.restoreScroll, flagCallback.energy,
                    flagCallback.bodyWeightCallback.jobActivityCallback.property, flagCallback.bodyWeightCallback.jobActivity,
                    flagCallback.bodyWeightCallback.jobActivityCallback.refreshWater);
            uiHandler.post(applyNow);
            return;
        }

        // -----------------------------------------------------------------
        // at least one meal active
        // -----------------------------------------------------------------
        final List filteredConsumptions = new ArrayList(
                fragment.wrapConsumptions(consumptions));

        // When the meal configuration applies to trainings, training rows are matched to meals
        // just like consumptions.
        if (mealConfiguration.isApplyToTrainings()) {
            final List filteredTrainings = fragment.wrapTrainings(trainings);
            filteredConsumptions.addAll(filteredTrainings);
        }


        // structure the list by meals
        final List<Meal> meals = mealConfiguration.getMeals();
        final Map mealToConsumptionMap = new HashMap(meals.size());

        // Each entry goes to the list of the meal returned by getMatchingMeal. Entries with no
        // matching meal appear nowhere in the result.
        for (final DayEntry awDayEntry : (List<DayEntry>) filteredConsumptions) {
            final Meal awMeal = awDayEntry.getMatchingMeal(mealConfiguration);
            if (awMeal != null) {
                ((List) mealToConsumptionMap.computeIfAbsent(awMeal, meal -> new ArrayList()))
                        .add(awDayEntry);
            }
        }
        // The list is emptied here so it can be reused below as the buffer for the separate
        // training section.
        filteredConsumptions.clear();

        final long fakeExpressEnergyFoodId = flagCallback.bodyWeightCallback.jobActivityCallback.appContext
                .getFakeExpressEnergyFoodId();
        final long fakeExpressLegacyEnergyFoodId = flagCallback.bodyWeightCallback.jobActivityCallback.appContext
                .getFakeExpressLegacyEnergyFoodId();
        final long fakeExpressSportId = flagCallback.bodyWeightCallback.jobActivityCallback.appContext
                .getFakeExpressSportId();

        // by meals
        final long mealHeaderId = 100L;
        // Headers follow the order of the configured meals, not the order of the entries. For
        // example, with meals A and B, where A has two entries and is expanded and B has none, the
        // result is [A header, a1, a2, B header].
        for (final Meal awMeal : meals) {
            final List subResults = (List) mealToConsumptionMap.get(awMeal);
            // subResults is null for a meal with no entries, and the sum is still computed so the
            // header always shows a value.
            final double awMealAmount = DaySummaryCalculator.sumConsumptions(
                    flagCallback.bodyWeightCallback.jobActivityCallback.activity, flagCallback.energy,
                    subResults, flagCallback.bodyWeightCallback.jobActivityCallback.property,
                    fakeExpressEnergyFoodId, fakeExpressLegacyEnergyFoodId, fakeExpressSportId,
                    flagCallback.bodyWeightCallback.jobActivityCallback.preferences);
            results.add(new DayEntry(
                    new NamedConsumption(mealHeaderId, awMeal.getName(), awMealAmount)));
            // A meal counts as expanded only when its name maps to Boolean.TRUE. A missing key
            // means collapsed, so only the header is shown.
            if ((subResults != null) && !subResults.isEmpty()
                    && Boolean.TRUE.equals(flagCallback.bodyWeightCallback.mealExpandState.get(awMeal.getName()))) {
                results.addAll(subResults);
            }
        }

        // Trainings not assigned to meals form one more section after the meals. Its header uses
        // the localized training summary text as both the label and the expand-state key.
        if (!mealConfiguration.isApplyToTrainings()) {
            // trainings only now
            final List trainingList = fragment.wrapTrainings(trainings);
            filteredConsumptions.addAll(trainingList);
            // If getString or the sum throws, the exception is logged and the training header and
            // rows are left out, while the meal rows built so far are kept.
            try {
                final String trainingSummary = fragment.getString(R.string.meal_summary_trainings);
                final double awMealAmount = DaySummaryCalculator.sumTrainings(flagCallback.energy,
                        filteredConsumptions, flagCallback.bodyWeightCallback.jobActivityCallback.property,
                        fakeExpressSportId,
                        flagCallback.bodyWeightCallback.jobActivityCallback.preferences.isConsiderBasicEnergyNeeds4Trainings(
                                flagCallback.bodyWeightCallback.jobActivityCallback.activity));
                results.add(new DayEntry(new NamedConsumption(mealHeaderId, trainingSummary, awMealAmount)));
                if (Boolean.TRUE.equals(flagCallback.bodyWeightCallback.mealExpandState.get(trainingSummary))) {
                    results.addAll(filteredConsumptions);
                }
            }
            catch (IllegalStateException | NullPointerException exc) {
                Log.w("MyDayFragment", "Exception while calculating a training value", exc);
            }
            filteredConsumptions.clear();
        }

        // returning to UI thread for adapter
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        // Unlike the flat branch, this list gets no empty placeholder or add rows; it holds only
        // meal sections and the optional training section.
        Runnable applyNow = () -> applyLoadedItemsDeferred(flagCallback.bodyWeightCallback.jobActivityCallback.time,
                flagCallback.bodyWeightCallback.jobActivityCallback.activity, results,
                flagCallback.bodyWeightCallback.jobActivityCallback.restoreScroll, flagCallback.energy,
                flagCallback.bodyWeightCallback.jobActivityCallback.property, flagCallback.bodyWeightCallback.jobActivity,
                flagCallback.bodyWeightCallback.jobActivityCallback.refreshWater);
        uiHandler.post(applyNow);
    }

    /**
     * Runs on the UI thread. The list is applied only if the user has not meanwhile moved to
     * another date, and the job activity is set again on the new adapter.
     */
    private void applyLoadedItems(DateNoTime pDateNoTime, MyDayActivity myDayActivity, List results, boolean restoreScroll, double energy, DisplayProperty property, JobActivity jobActivity, boolean refreshWater) {
        if (pDateNoTime.equals(myDayActivity.getDisplayDate())) {
            flagCallback.bodyWeightCallback.jobActivityCallback.fragment.replaceAdapter(results, restoreScroll, energy, property);
            flagCallback.bodyWeightCallback.jobActivityCallback.fragment.setJobActivityOnAdapter(jobActivity);
            if (refreshWater) {
                flagCallback.bodyWeightCallback.jobActivityCallback.fragment.refreshWaterAmounts();
            }
        }
    }

    private void applyLoadedItemsDeferred(DateNoTime pDateNoTime, MyDayActivity myDayActivity, List results, boolean restoreScroll, double energy, DisplayProperty property, JobActivity jobActivity, boolean refreshWater) {
        if (pDateNoTime.equals(myDayActivity.getDisplayDate())) {
            flagCallback.bodyWeightCallback.jobActivityCallback.fragment.replaceAdapter(results, restoreScroll, energy, property);
            flagCallback.bodyWeightCallback.jobActivityCallback.fragment.setJobActivityOnAdapter(jobActivity);
            if (refreshWater) {
                flagCallback.bodyWeightCallback.jobActivityCallback.fragment.refreshWaterAmounts();
            }
        }
    }

    @Override
    public void onSuccess(Object result) {
        handleLoadedItems((List) result);
    }

    @Override
    public boolean callOnSuccessFromUiThread() {
        return false;
    }

    /**
     * When loading fails for the date still on screen, the list shows the error item with the
     * energy computed earlier in the chain.
     */
    @Override
    public void onFailure(IDataAccessError aError) {
        if (flagCallback.bodyWeightCallback.jobActivityCallback.time.equals(flagCallback.bodyWeightCallback.jobActivityCallback.activity.getDisplayDate())) {
            flagCallback.bodyWeightCallback.jobActivityCallback.activity.handleDataAccessError(aError);
            flagCallback.bodyWeightCallback.jobActivityCallback.fragment.updateSummaryAdapter(flagCallback.energy,
                    flagCallback.bodyWeightCallback.jobActivityCallback.property);
            flagCallback.bodyWeightCallback.jobActivityCallback.fragment.setJobActivityOnAdapter(flagCallback.bodyWeightCallback.jobActivity);
            if (flagCallback.bodyWeightCallback.jobActivityCallback.refreshWater) {
                flagCallback.bodyWeightCallback.jobActivityCallback.fragment.refreshWaterAmounts();
            }
        }
    }

    @Override
    public void onCancelled() {
    }
}
