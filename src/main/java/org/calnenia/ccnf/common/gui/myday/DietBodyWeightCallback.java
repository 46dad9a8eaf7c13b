/*
 * Second step of the My Day nutrition chain. It takes the loaded body weight, falls back to a
 * default when the weight is missing or near zero, and starts loading all consumptions and
 * trainings for the displayed date on a background thread. It keeps the diet assistant event for
 * the final energy calculation. It reaches the activity, context and date through the
 * DietAssistantCallback it was built with.
 */
package org.calnenia.ccnf.common.gui.myday;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;

class DietBodyWeightCallback implements IDataAccessCallback {
    
    final DietAssistantCallback dietCallback;
    
    final EventDietAssistant assistant;
   
     DietBodyWeightCallback(final DietAssistantCallback someDietCallback,
             final EventDietAssistant someAssistant) {
                 
        this.dietCallback = someDietCallback;
        this.assistant = someAssistant;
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
         this.dietCallback.activity.handleDataAccessError(error);
     }
     
     /**
      * {@inheritDoc}
      */
     @Override
     public void onSuccess(final Object data) {
         onBodyWeight((BodyWeight) data);
     }
     
     
     public void onBodyWeight(final BodyWeight bodyWeight) {
         // Stops the chain once the activity is finishing, so no further loads are started for a
         // closing screen.
         if (this.dietCallback.activity.isFinishing()) {
             return;
         }
         // A default of 75 kg is used when no weight is stored or the stored weight is below 0.1;
         // for example, a stored 0.05 gives 75, while 82.4 is kept.
         double bodyWeightValue = 75;
         if (bodyWeight != null) {
            final double weightKg = bodyWeight.getWeightKg();
            if (!(weightKg < .1)) {
                bodyWeightValue = weightKg;
            }
         }
         // Copied into a final local, as are activity, context and time below, so the lambda can
         // capture them.
         final double bodyWeightValueFinal = bodyWeightValue;
         // load consumption
         final DietConsumptionListCallback onEntries =
                 new DietConsumptionListCallback(this, bodyWeightValueFinal);
         final MyDayActivity activity = this.dietCallback.activity;
         final ICcnfAppContext context = this.dietCallback.context;
         final DateNoTime time = this.dietCallback.time;
         final Runnable loadEntriesRunnable = () -> activity.getAppContext().getDataAccess()
                   .getAllConsumptionsAndTrainings(activity, context, onEntries, time,
                      time, bodyWeightValueFinal , true, null);
         // Loading runs on a new thread, so this method returns without waiting. Results arrive in
         // DietConsumptionListCallback.
         final Thread loadEntriesThread = new Thread(loadEntriesRunnable);
         loadEntriesThread.start();
     }
}
