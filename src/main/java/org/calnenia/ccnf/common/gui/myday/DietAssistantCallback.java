/*
 * Starts a chain of asynchronous data-access callbacks that fills the My Day nutrition summary.
 * Given the diet assistant event, it requests the body weight for the displayed date and hands the
 * result to DietBodyWeightCallback. Its package-private fields hold the display settings, view
 * holder, adapter and app context. Every later callback in the chain reads these fields back
 * through its reference to this object instead of copying them. Each failure in the chain is
 * routed to the activity's handleDataAccessError.
 */
package org.calnenia.ccnf.common.gui.myday;

import app.dataload.BodyWeightLoader;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;

class DietAssistantCallback implements IDataAccessCallback {

    final MyDayActivity activity;
    
    final CcnfPreferences preferences;
    
    final DateNoTime time;

    /**
     * Read by the final step: when true, the summary shows purine, fructose and water instead of
     * fat, carbs and protein.
     */
    final boolean purineMode;

     /**
      * In purine mode, true keeps purine values and the purine header, while false converts them
      * to uric acid and uses the uric-acid header.
      */
     final boolean purineLabel;
     
     final MyDayViewHolder holder;
     
     final boolean volumeFlag;
     
     /**
      * Widgets are refreshed only when this flag or refreshWidgetsExtra is set and the displayed
      * date is today.
      */
     final boolean refreshWidgets;
     
     final boolean refreshWidgetsExtra;
     
     final ICcnfAppContext context;
     
     final MyDayListAdapter adapter;
    
     DietAssistantCallback(
            final MyDayListAdapter anAdapter,
            final MyDayActivity anActivity,
            final CcnfPreferences somePreferences,
            final DateNoTime aTime,
            final boolean aPurineMode,
            final boolean aPurineLabel,
            final MyDayViewHolder aHolder,
            final boolean aVolumeFlag,
            final boolean aRefreshWidgets,
            final boolean aRefreshWidgetsExtra,
            final ICcnfAppContext anAppContext) {
                 
        this.adapter = anAdapter;
        this.activity = anActivity;
        this.preferences = somePreferences;
        this.time = aTime;
        this.purineMode = aPurineMode;
        this.purineLabel = aPurineLabel;
        this.holder = aHolder;
        this.volumeFlag = aVolumeFlag;
        this.refreshWidgets = aRefreshWidgets;
        this.refreshWidgetsExtra = aRefreshWidgetsExtra;
        this.context = anAppContext;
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
         this.activity.handleDataAccessError(error);
     }
     
     /**
      * {@inheritDoc}
      */
     @Override
     public void onSuccess(final Object data) {
         onDietAssistant((EventDietAssistant) data);
     }
     
     
     /**
      * Wraps the assistant event into the next callback so the final energy calculation can read
      * its run state, date and basic energy needs.
      */
     public void onDietAssistant(final EventDietAssistant assistant) {
         final DietBodyWeightCallback onBodyWeight =
                 new DietBodyWeightCallback(this, assistant);
         final ICcnfDataAccess dataAccess = this.context.getDataAccess();
         BodyWeightLoader.getWeightByDate(this.activity, dataAccess, onBodyWeight,
             this.time, true);
     }

}
