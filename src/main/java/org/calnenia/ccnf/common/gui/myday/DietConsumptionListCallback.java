/*
 * Third step of the My Day nutrition chain. It splits the day's mixed list of loaded entries into
 * consumptions and trainings, then asks TrainingStatistics for a training summary of the displayed
 * date. The consumption list is passed on to TrainingSummaryCallback, where the final nutrition
 * step reads it. The body weight chosen in the previous step is kept here for the energy
 * calculations that follow.
 */
package org.calnenia.ccnf.common.gui.myday;

import energy2.TrainingStatistics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.Training;

class DietConsumptionListCallback implements IDataAccessCallback {
    
    final DietBodyWeightCallback bodyWeightCallback;
    
    /**
     * Body weight in kilograms, already replaced by the 75 kg default when needed; read by the
     * later steps.
     */
    final double bodyWeight;
    
    DietConsumptionListCallback(
            final DietBodyWeightCallback someBodyWeightCallback,
            final double someBodyWeight) {
        
        this.bodyWeightCallback = someBodyWeightCallback;
        this.bodyWeight = someBodyWeight;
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
         this.bodyWeightCallback.dietCallback.activity.handleDataAccessError(error);
     }
     
     /**
      * {@inheritDoc}
      */
     @Override
     public void onSuccess(final Object data) {
         onEntries((List) data);
     }
     
     public void onEntries(final List allEntries) {
         if (this.bodyWeightCallback.dietCallback.activity.isFinishing()) {
             return;
         }
         final List consumptions = new ArrayList();
         final List trainings = new ArrayList();
         // Each element is cast to IIdProvider, so an element of another type throws
         // ClassCastException; elements that are neither Consumption nor Training are dropped.
         for (final Iterator iter = allEntries.iterator(); iter.hasNext();) {
             final IIdProvider nextElement = (IIdProvider) iter.next();
             if (nextElement instanceof Consumption) {
                 consumptions.add(nextElement);
             } else if (nextElement instanceof Training) {
                 trainings.add(nextElement);
             }
         }

         final TrainingSummaryCallback onTrainingSummary =
                 new TrainingSummaryCallback(this, consumptions);

         // The displayed date is passed for both date arguments, as in the consumption load of the
         // previous step.
         TrainingStatistics.loadSummaryForActivity(
                 this.bodyWeightCallback.dietCallback.activity,
                 onTrainingSummary, trainings,
                 this.bodyWeightCallback.dietCallback.time, this.
                 bodyWeightCallback.dietCallback.time, null, null);
     }

}
