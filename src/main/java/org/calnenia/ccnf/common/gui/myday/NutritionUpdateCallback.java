/*
 * Final step of the My Day nutrition chain. Once the job activity energy summary arrives, it
 * computes consumption, goal and remaining amounts for energy and three nutrient rows, posts them
 * to the main thread for display, and refreshes widgets when the displayed day is today. Every
 * input comes through the back-references trainingCallback, consumptionCallback,
 * bodyWeightCallback and dietCallback. Goals come from two ReferenceCriteriaTable instances: one
 * for the plain basic energy and one including the extra energy needs. Sums come from
 * MyDayListAdapter.sumConsumptionValue over the day's consumptions.
 */
package org.calnenia.ccnf.common.gui.myday;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.TextView;

import energy2.ReferenceCriteriaTable;

import app.nutrition.PurineConverter;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.JobActivityStatisticsSummary;
import org.calnenia.ccnf.common.io.data.TrainingStatisticsSummary;
import org.calnenia.ccnf.common.io.data.VolumeUnit;

class NutritionUpdateCallback implements IDataAccessCallback {
    
    /**
     * Back-reference to the previous step; through it this class reaches the consumptions, body
     * weight, assistant event and the DietAssistantCallback fields.
     */
    final TrainingSummaryCallback trainingCallback;
    
    /**
     * Training energy summary from the previous step; it may be null, in which case training
     * energy counts as 0.
     */
    final TrainingStatisticsSummary trainingSummary;
    
    NutritionUpdateCallback(final TrainingSummaryCallback someTrainingCallback,
            final TrainingStatisticsSummary someTrainingSummary) {
        
        this.trainingCallback = someTrainingCallback;
        this.trainingSummary = someTrainingSummary;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean callOnSuccessFromUiThread() {
        
         // Returns false like the earlier steps; the view updates are posted to the main looper
         // explicitly in onStatisticsLoaded.
         return false;
     }

    /**
     * {@inheritDoc}
     */
     @Override
     public void onCancelled() {
         // do nothing
     }

     /**
     * {@inheritDoc}
      */
     @Override
     public void onFailure(final IDataAccessError error) {
         trainingCallback.consumptionCallback.bodyWeightCallback.dietCallback.activity.
         handleDataAccessError(error);
     }
     
     /**
      * {@inheritDoc}
      */
     @Override
     public void onSuccess(final Object data) {
         // The delivered object is cast to JobActivityStatisticsSummary; a null result still
         // reaches onStatisticsLoaded and counts as 0 job energy.
         onStatisticsLoaded((JobActivityStatisticsSummary) data);
     }
     
     @SuppressWarnings({ "synthetic-access"})
     public void onStatisticsLoaded(final JobActivityStatisticsSummary jobEnergySummary) {
         
         // Skips all work, including the widget refresh, when the activity is finishing.
         if (this.trainingCallback.consumptionCallback.bodyWeightCallback.dietCallback.activity.
                 isFinishing()) {
             return;
         }
         // The calculation runs only when at least one of the current, recommendation, remaining
         // or water displays is enabled; the widget refresh below is checked independently of
         // this.
         if (this.trainingCallback.consumptionCallback.bodyWeightCallback
                 .dietCallback.preferences.isMyDayCurrentVisible
                 (this.trainingCallback.consumptionCallback.
                         bodyWeightCallback.dietCallback.activity)
                 || this.trainingCallback.consumptionCallback.
                 bodyWeightCallback.dietCallback.preferences.
                 isMyDayRecommendationVisible
                 (this.trainingCallback.consumptionCallback.
                         bodyWeightCallback.dietCallback.activity)
                 || this.trainingCallback.consumptionCallback
                 .bodyWeightCallback.dietCallback.preferences
                 .isMyDayRemainingVisible(this.trainingCallback
                         .consumptionCallback.bodyWeightCallback
                         .dietCallback.activity)
                 || this.trainingCallback.consumptionCallback
                 .bodyWeightCallback.dietCallback.preferences
                 .isMyDayWaterVisible(this.trainingCallback.consumptionCallback
                         .bodyWeightCallback.dietCallback.activity)) {
             // Basic energy for the body weight with no extra energy added; it is part of the
             // energy goal and is subtracted from the assistant's basic needs below.
             final double basicEnergy =
                     new ReferenceCriteriaTable(
                         this.trainingCallback.consumptionCallback.
                         bodyWeightCallback.dietCallback.activity,
                         this.trainingCallback.consumptionCallback
                             .bodyWeight, 0D, true,
                             this.trainingCallback.consumptionCallback.
                             bodyWeightCallback.dietCallback.preferences).getEnergy();
             // Missing job or training summaries count as 0 energy.
             final double energyNeedsForJob = jobEnergySummary == null
                     ? .0D : jobEnergySummary.getEnergy();
             final double energyNeedsForTraining = this.trainingSummary == null
                     ? .0D : this.trainingSummary.getEnergy();
             final double basicEnergyNeeds;
             // An INACTIVE assistant adds nothing; any other run state, including null, falls
             // through to the date check.
             if (DietAssistantRunStates.INACTIVE.equals(
                     this.trainingCallback.consumptionCallback.bodyWeightCallback.assistant.getRunState())) {
                 basicEnergyNeeds = 0.;
             } else {
                 // no basic energy needs for days before the diet assistant's date
                 final DateNoTime dateDietAssistant = this.trainingCallback.
                         consumptionCallback.bodyWeightCallback.assistant.getDate();
                 // The adjustment applies when the assistant date is on or before the displayed
                 // date; for a later assistant date it is 0.
                 if (dateDietAssistant.before(this.trainingCallback.consumptionCallback.
            bodyWeightCallback.dietCallback.time) || dateDietAssistant.equals(
                    this.trainingCallback
                    .consumptionCallback.bodyWeightCallback.dietCallback.time)) {
                     final double basicEnergyNeedsFromAssistant = this.trainingCallback
                             .consumptionCallback.bodyWeightCallback
                             .assistant.getBasicEnergyNeeds();
                     // The adjustment is the assistant's basic needs minus the computed basic
                     // energy, so it can be negative: 1500 from the assistant and 2000 computed
                     // give -500.
                     basicEnergyNeeds =
                             basicEnergyNeedsFromAssistant
                              - basicEnergy;
                 } else {
                     basicEnergyNeeds = 0.;
                 }
             }
             // This is the extra energy on top of the basic energy, fed into the second table so
             // nutrient goals scale with it; continuing the example with job 300 and training 200,
             // it is 0.
             final double allEnergyNeeds = energyNeedsForTraining + energyNeedsForJob + basicEnergyNeeds;
             
             // Every nutrient goal below is looked up in this table, while the energy goal is
             // computed directly.
             final ReferenceCriteriaTable allEnergyReferenceCriteria = new ReferenceCriteriaTable(
                     this.trainingCallback.consumptionCallback.
                     bodyWeightCallback.dietCallback.activity,
                     this.trainingCallback.consumptionCallback.bodyWeight,
                     allEnergyNeeds,
                     true, this.trainingCallback.consumptionCallback.
                     bodyWeightCallback.dietCallback.preferences);
             
             // Read once and reused for the carb sum and all three goal lookups.
             final boolean carbsIncludeFiber = this.trainingCallback.consumptionCallback
                     .bodyWeightCallback.dietCallback.preferences.isCarbsIncludeFiber
                     (this.trainingCallback.consumptionCallback.
                             bodyWeightCallback.dietCallback.activity);
             
             // energy info
             final double energyConsumption = MyDayListAdapter.sumConsumptionValue(
                     this.trainingCallback
                     .consumptionCallback.bodyWeightCallback
                     .dietCallback.adapter,
                     this.trainingCallback
                             .consumptionCallback.bodyWeightCallback.
                             dietCallback.activity,
                     FoodValueIndices.INDEX_ENERGY,
                     this.trainingCallback.consumptions);
             // The energy goal adds the basic energy back: 2000 + 300 + 200 - 500 = 2000, so with
             // an active assistant the goal equals the assistant's basic needs plus job and
             // training energy.
             final double energyGoal = basicEnergy + energyNeedsForJob + energyNeedsForTraining
                     + basicEnergyNeeds;
             // Remaining energy goes negative once consumption exceeds the goal; for example, a
             // goal of 2000 and consumption of 2300 give -300.
             final double energyRemaining = energyGoal - energyConsumption;
             
             // fat info
             final FoodValueIndices firstNutritionalValueRow;
             // The first nutrient row holds purine in purine mode and fat otherwise; its view slot
             // differs by mode in updateNutritionViews.
             if (this.trainingCallback.consumptionCallback.bodyWeightCallback.dietCallback.
                     purineMode) {
                 firstNutritionalValueRow = FoodValueIndices.INDEX_PURINE;
             } else {
                 firstNutritionalValueRow = FoodValueIndices.INDEX_FAT;
             }
             // Sums run over the consumptions only, because trainings were separated out in
             // DietConsumptionListCallback.
             double firstNutritionalValueConsumption = MyDayListAdapter.sumConsumptionValue(
                     this.trainingCallback
                     .consumptionCallback.bodyWeightCallback
                     .dietCallback.adapter, trainingCallback
                             .consumptionCallback.bodyWeightCallback.
                             dietCallback.activity,
                             firstNutritionalValueRow, trainingCallback.consumptions);
             double firstNutritionalValueGoal = MyDayListAdapter.valueFor(
                     this.trainingCallback
                     .consumptionCallback.bodyWeightCallback
                         .dietCallback.adapter, firstNutritionalValueRow,
                             allEnergyReferenceCriteria, carbsIncludeFiber);
             // In purine mode without the purine label, consumption and goal are converted from
             // purine to uric acid; values of 0 or below are left as they are.
             if (this.trainingCallback.consumptionCallback.bodyWeightCallback.
                     dietCallback.purineMode && !this.trainingCallback
                     .consumptionCallback.bodyWeightCallback.dietCallback.purineLabel) {
                 if (firstNutritionalValueConsumption > 0) {
                     firstNutritionalValueConsumption = PurineConverter.purineToUricAcid(
                             firstNutritionalValueConsumption);
                 }
                 if (firstNutritionalValueGoal > 0) {
                     firstNutritionalValueGoal = PurineConverter.purineToUricAcid(firstNutritionalValueGoal);
                 }
             }
             // Remaining uses the converted values when a conversion happened, so all three
             // numbers share one unit.
             final double firstNutritionalValueRemaining =
                     firstNutritionalValueGoal - firstNutritionalValueConsumption;
             // Final copies let the posted lambda capture the possibly converted values.
             final double firstNutritionalValueConsumptionFinal = firstNutritionalValueConsumption;
             final double firstNutritionalValueGoalFinal = firstNutritionalValueGoal;
             
             // carb info
             final FoodValueIndices secondNutritionalValueRow;
             // The second row holds fructose in purine mode and carbs otherwise.
             if (this.trainingCallback.consumptionCallback.
                     bodyWeightCallback.dietCallback.purineMode) {
                 secondNutritionalValueRow = FoodValueIndices.INDEX_FRUCTOSE;
             } else {
                 secondNutritionalValueRow = FoodValueIndices.INDEX_CARB;
             }
             double secondNutritionalValueConsumption = MyDayListAdapter.sumConsumptionValue(
                 this.trainingCallback.consumptionCallback.
                 bodyWeightCallback.dietCallback.adapter,
             this.trainingCallback.consumptionCallback.bodyWeightCallback.
                     dietCallback.activity, secondNutritionalValueRow,
                     this.trainingCallback.consumptions);
             // Outside purine mode, when carbs include fiber, the fiber sum is merged in: carbs 40
             // and fiber 5 give 45, carbs below 0 with fiber 5 give 5, and a fiber sum below 0
             // leaves carbs unchanged.
             if (!this.trainingCallback.consumptionCallback.bodyWeightCallback.
                     dietCallback.purineMode && carbsIncludeFiber) {
                 final double fibre = MyDayListAdapter.sumConsumptionValue(
                         this.trainingCallback.consumptionCallback.bodyWeightCallback.
                         dietCallback.adapter, this.trainingCallback.consumptionCallback
                             .bodyWeightCallback.dietCallback.activity,
                         FoodValueIndices.INDEX_FIBER, this.trainingCallback.consumptions);
                 if (fibre < 0) {
                     // if there is no fibre information for any consumption: don't add it to the value
                 } else if (secondNutritionalValueConsumption < 0) {
                     secondNutritionalValueConsumption = fibre;
                 } else {
                     secondNutritionalValueConsumption += fibre;
                 }
             }
             // Final copy for lambda capture, since the fiber step may reassign the sum.
             final double secondNutritionalValueConsumptionFinal = secondNutritionalValueConsumption;
             // The same carbsIncludeFiber flag used for the consumption sum is passed to the goal
             // lookup.
             final double secondNutritionalValueGoal = MyDayListAdapter.valueFor(
                     this.trainingCallback.consumptionCallback.bodyWeightCallback
                         .dietCallback.adapter, secondNutritionalValueRow,
                             allEnergyReferenceCriteria, carbsIncludeFiber);
             final double secondNutritionalValueRemaining =
                     secondNutritionalValueGoal - secondNutritionalValueConsumption;
             
             // protein info
             final FoodValueIndices thirdNutritionalValueRow =
                     this.trainingCallback.consumptionCallback.bodyWeightCallback.
                         dietCallback.purineMode ? FoodValueIndices.INDEX_WATER
                         : FoodValueIndices.INDEX_PROTEIN;
             // Water consumption and goal are always computed because the water input below needs
             // them in both modes; in purine mode they also serve as the third row's values
             // instead of a second identical sum.
             final double lastConsumption = MyDayListAdapter.sumConsumptionValue(
                     this.trainingCallback.consumptionCallback.
                     bodyWeightCallback.dietCallback.adapter, this.trainingCallback
                     .consumptionCallback.bodyWeightCallback.dietCallback.activity,
                     FoodValueIndices.INDEX_WATER, this.trainingCallback.consumptions);
             final double lastGoal = MyDayListAdapter.valueFor(
                     this.trainingCallback.consumptionCallback.bodyWeightCallback
                         .dietCallback.adapter,
                                 FoodValueIndices.INDEX_WATER, allEnergyReferenceCriteria,
                                 carbsIncludeFiber);
             final double thirdNutritionalValueConsumption =
                     this.trainingCallback.consumptionCallback.bodyWeightCallback.
                         dietCallback.purineMode ? lastConsumption
                         : MyDayListAdapter.sumConsumptionValue(
                             this.trainingCallback.consumptionCallback.bodyWeightCallback.dietCallback.
                         adapter, this.trainingCallback
                             .consumptionCallback.bodyWeightCallback.dietCallback.activity,
                             thirdNutritionalValueRow, this.trainingCallback.consumptions);
             final double thirdNutritionalValueGoal =
                     this.trainingCallback.consumptionCallback.bodyWeightCallback.
                         dietCallback.purineMode ? lastGoal
                         : MyDayListAdapter.valueFor(this.trainingCallback.consumptionCallback.
                         bodyWeightCallback.dietCallback.adapter, thirdNutritionalValueRow,
                                 allEnergyReferenceCriteria, carbsIncludeFiber);
             final double thirdNutritionalValueRemaining = thirdNutritionalValueGoal
                     - thirdNutritionalValueConsumption;
             // This method can run off the main thread, since the entries were loaded on a
             // separate thread, and views must be touched on the main thread, so the update is
             // posted to the main looper.
             final Handler handler = new Handler(Looper.getMainLooper());
             handler.post(() -> {
                     // The holder and the mode flags are read from dietCallback inside the lambda
                     // when it runs on the main thread.
                     updateNutritionViews(
                         this.trainingCallback.consumptionCallback.bodyWeightCallback.dietCallback
                                 .holder,
                         this.trainingCallback.consumptionCallback.bodyWeightCallback.dietCallback
                                 .purineMode,
                         firstNutritionalValueRow,
                         firstNutritionalValueConsumptionFinal,
                         firstNutritionalValueGoalFinal,
                         firstNutritionalValueRemaining,
                         energyConsumption,
                         energyGoal,
                         energyRemaining,
                         secondNutritionalValueRow,
                         secondNutritionalValueConsumptionFinal,
                         secondNutritionalValueGoal,
                         secondNutritionalValueRemaining,
                         thirdNutritionalValueRow,
                         thirdNutritionalValueConsumption,
                         thirdNutritionalValueGoal,
                         thirdNutritionalValueRemaining,
                         this.trainingCallback.consumptionCallback.bodyWeightCallback.dietCallback
                                 .volumeFlag,
                         lastConsumption,
                         lastGoal,
                         this.trainingCallback.consumptionCallback.bodyWeightCallback.dietCallback
                                 .purineLabel
                     );
                 }
             );
         }
         // Widgets are refreshed only when the displayed date is today and either refresh flag is
         // set; this runs on the callback's thread, not through the handler, and regardless of the
         // visibility preferences.
         if (DateUtils.isToday(this.trainingCallback.consumptionCallback.
                 bodyWeightCallback.dietCallback.time.getTime()) && (this.
                     trainingCallback.consumptionCallback.bodyWeightCallback.dietCallback
                             .refreshWidgets || this.trainingCallback.consumptionCallback.
                             bodyWeightCallback.dietCallback.
                             refreshWidgetsExtra)) {
             this.trainingCallback.consumptionCallback.
             bodyWeightCallback.dietCallback.context.getDataAccess()
             .updateWidgets(
              this.trainingCallback.consumptionCallback.
              bodyWeightCallback.dietCallback.activity.getApplication(),
              this.trainingCallback.consumptionCallback.
              bodyWeightCallback.dietCallback.activity,
              this.trainingCallback.consumptionCallback.
              bodyWeightCallback.dietCallback.context);
         }
     }
     
    /**
     * Writes the computed values into the view holder, updating each row only when its text views
     * exist. In purine mode the top row shows the first nutrient (purine or uric acid) and the fat
     * row shows energy, which swaps the two slots used in normal mode.
     */
    @SuppressWarnings("synthetic-access")
    private void updateNutritionViews(final MyDayViewHolder aHolder,
            final boolean aPurineMode, final FoodValueIndices anUpperIndex,
            final double anUpperConsumption, final double anUpperGoal,
            final double anUpperRemaining, final double anEnergyConsumption,
            final double anEnergyGoal, final double anEnergyRemaining,
            final FoodValueIndices aMiddleIndex, final double aMiddleConsumption,
            final double aMiddleGoal, final double aMiddleRemaining,
            final FoodValueIndices aLowerIndex, final double aLowerConsumption,
            final double aLowerGoal, final double aLowerRemaining, final boolean aVolume,
            final double aWaterConsumption, final double aWaterGoal,
            final boolean aPurineLabel) {

        final TextView currentEnergyTextView = aHolder.currentEnergyTextView;
        final TextView recommendationEnergyTextView = aHolder.recommendationEnergyTextView;
        final TextView remainingEnergyTextView = aHolder.remainingEnergyTextView;
        final TextView headerEnergyTextView = aHolder.headerEnergyTextView;
        // The top row also requires its header view, unlike the other rows.
        if (currentEnergyTextView != null && recommendationEnergyTextView != null
                && remainingEnergyTextView != null && headerEnergyTextView != null) {
            if (aPurineMode) {
                // The final true argument is passed only for this purine value; every other weight
                // row passes false.
                MyDayListAdapter.invokeUpdateWeightViews(
                    this.trainingCallback.consumptionCallback.bodyWeightCallback.dietCallback.
                    adapter,
                        currentEnergyTextView, recommendationEnergyTextView,
                        remainingEnergyTextView, anUpperIndex.getDefaultWeightUnit(),
                        anUpperConsumption, anUpperGoal, anUpperRemaining, true);
             } else {
                // In normal mode the top row shows energy and receives its header view.
                MyDayListAdapter.invokeUpdateEnergyViews(
                 this.trainingCallback.consumptionCallback.bodyWeightCallback.
                     dietCallback.adapter,
                 currentEnergyTextView, recommendationEnergyTextView, remainingEnergyTextView,
                 headerEnergyTextView, anEnergyConsumption, anEnergyGoal, anEnergyRemaining);
             }
         }
         final TextView currentFatTextView = aHolder.currentFatTextView;
         final TextView recommendationFatTextView = aHolder.recommendationFatTextView;
         final TextView remainingFatTextView = aHolder.remainingFatTextView;
         final TextView headerFatTextView = aHolder.headerFatTextView;
         // Only the three value views are checked, so in purine mode a null header may be handed
         // to the energy update.
         if (currentFatTextView != null && recommendationFatTextView != null
                 && remainingFatTextView != null) {
             if (aPurineMode) {
                 MyDayListAdapter.invokeUpdateEnergyViews(
                 this.trainingCallback.consumptionCallback.bodyWeightCallback.dietCallback.
                 adapter,
                         currentFatTextView, recommendationFatTextView,
                         remainingFatTextView, headerFatTextView,
                         anEnergyConsumption, anEnergyGoal, anEnergyRemaining);
             } else {
                 MyDayListAdapter.invokeUpdateWeightViews(
                 this.trainingCallback.consumptionCallback.bodyWeightCallback.
                 dietCallback.adapter,
                     currentFatTextView, recommendationFatTextView, remainingFatTextView,
                        anUpperIndex.getDefaultWeightUnit(),
                     anUpperConsumption, anUpperGoal, anUpperRemaining, false);
         }
         }
         final TextView currentCarbsTextView = aHolder.currentCarbsTextView;
         final TextView recommendationCarbsTextView = aHolder.recommendationCarbsTextView;
         final TextView remainingCarbsTextView = aHolder.remainingCarbsTextView;
         final TextView headerCarbsTextView = aHolder.headerCarbsTextView;
         if (currentCarbsTextView != null && recommendationCarbsTextView != null
                 && remainingCarbsTextView != null) {
             // The middle row is always shown as a weight in the default unit of its index.
             MyDayListAdapter.invokeUpdateWeightViews(
              this.trainingCallback.consumptionCallback.bodyWeightCallback.
              dietCallback.adapter,
                       currentCarbsTextView, recommendationCarbsTextView, remainingCarbsTextView,
                             aMiddleIndex.getDefaultWeightUnit(),
                       aMiddleConsumption, aMiddleGoal, aMiddleRemaining, false);
         }
         final TextView currentProteinTextView = aHolder.currentProteinTextView;
         final TextView recommendationProteinTextView = aHolder.recommendationProteinTextView;
         final TextView remainingProteinTextView = aHolder.remainingProteinTextView;
         final TextView headerProteinTextView = aHolder.headerProteinTextView;
         if (currentProteinTextView != null && recommendationProteinTextView != null
                 && remainingProteinTextView != null) {
             // An index without a default weight unit is shown with the volume views and the
             // volume flag; otherwise it is shown as a weight.
             if (aLowerIndex.getDefaultWeightUnit() == null) {
                 MyDayListAdapter.invokeUpdateVolumeViews(
                 this.trainingCallback.consumptionCallback.bodyWeightCallback.dietCallback.
                 adapter,
                         currentProteinTextView, recommendationProteinTextView,
                         remainingProteinTextView, aLowerConsumption, aLowerGoal,
                         aLowerRemaining, aVolume);
             } else {
                 MyDayListAdapter.invokeUpdateWeightViews(
                 this.trainingCallback.consumptionCallback.bodyWeightCallback.
                 dietCallback.adapter,
                     currentProteinTextView, recommendationProteinTextView,
                     remainingProteinTextView,
                         aLowerIndex.getDefaultWeightUnit(),
                     aLowerConsumption, aLowerGoal, aLowerRemaining, false);
             }
         }
         // The water input is updated in every case, in milliliters, with its flag true whenever
         // the volume setting is on or purine mode is off.
         MyDayListAdapter.invokeUpdateWaterInput(
         this.trainingCallback.consumptionCallback.bodyWeightCallback.
         dietCallback.adapter,
                 aHolder, aWaterConsumption, aWaterGoal,
                 VolumeUnit.MILLILITER, aVolume || !aPurineMode);
         // Header labels are set last. The top header is set only in purine mode, choosing purine
         // or uric acid by the label flag. The fat header is set only outside purine mode. So the
         // header handed to invokeUpdateEnergyViews is not overwritten.
         if (headerEnergyTextView != null && aPurineMode) {
             headerEnergyTextView.setText(aPurineLabel
                     ? R.string.browse_nutritionname_purine
                             : R.string.browse_nutritionname_uricacid);
         }
         if (headerFatTextView != null && !aPurineMode) {
             headerFatTextView.setText(R.string.browse_nutritionname_fat);
         }
         // Carbs and protein headers follow the mode: fructose and water in purine mode, carbs and
         // protein otherwise.
         if (headerCarbsTextView != null) {
             headerCarbsTextView.setText(aPurineMode
                     ? R.string.browse_nutritionname_fructose
                             : R.string.browse_nutritionname_carb);
         }
         if (headerProteinTextView != null) {
             headerProteinTextView.setText(aPurineMode
                     ? R.string.browse_nutritionname_water
                             : R.string.browse_nutritionname_protein);
          }
     }
}
