/*
 * Fourth step of the My Day nutrition chain. It receives the training statistics summary for the
 * displayed day and requests the day's job activity energy for the stored body weight, handing
 * both to NutritionUpdateCallback. It keeps the consumption list from the previous step so the
 * final step can sum nutrients over it.
 */
package org.calnenia.ccnf.common.gui.myday;

import energy2.JobActivityEnergy;

import java.util.List;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.io.data.TrainingStatisticsSummary;

class TrainingSummaryCallback implements IDataAccessCallback {
    
    final DietConsumptionListCallback consumptionCallback;
    
    /**
     * Holds only Consumption elements, as filtered in DietConsumptionListCallback; the final step
     * sums nutrients over this list.
     */
    final List consumptions;
    
    TrainingSummaryCallback(final DietConsumptionListCallback someConsumptionCallback,
            final List someConsumptions) {
        this.consumptionCallback = someConsumptionCallback;
        this.consumptions = someConsumptions;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean callOnSuccessFromUiThread() {
        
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
         this.consumptionCallback.bodyWeightCallback.dietCallback.activity.handleDataAccessError(error);
     }
     
     /**
      * {@inheritDoc}
      */
     @Override
     public void onSuccess(final Object data) {
         onTrainingSummary((TrainingStatisticsSummary) data);
     }
     
     @SuppressWarnings({ "synthetic-access"})
     public void onTrainingSummary(final TrainingStatisticsSummary trainingSummary) {
         
         // Returns early once the activity is finishing, ending the chain before the job energy
         // load.
         if (this.consumptionCallback.bodyWeightCallback.dietCallback.activity.isFinishing()) {
             return;
         }
         // The training summary, possibly null, is stored in the next callback, where a null
         // counts as 0 training energy.
         final NutritionUpdateCallback callback =
                     new NutritionUpdateCallback(this, trainingSummary);
         
         JobActivityEnergy.loadDailyEnergy(this.consumptionCallback.
                 bodyWeightCallback.dietCallback.activity, this.consumptionCallback.
                 bodyWeightCallback.dietCallback.context,
                    callback, this.consumptionCallback.bodyWeight,
                this.consumptionCallback.bodyWeightCallback.dietCallback.time);
     }
}
