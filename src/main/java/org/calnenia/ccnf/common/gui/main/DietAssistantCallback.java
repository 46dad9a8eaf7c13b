/*
 * Starts a chain that, once the diet assistant event is loaded, loads the job activity for the
 * activity's date, then displays the energy and nutrition summary via JobActivityCallback, and
 * finally refreshes the weight summary and widgets via WidgetUpdateCallback. Failures go to the
 * activity's handleDataAccessError, and cancellation is ignored.
 */
package org.calnenia.ccnf.common.gui.main;

import app.myday.JobActivityLoader;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;

class DietAssistantCallback implements IDataAccessCallback<EventDietAssistant> {

    final MainActivity activity;
    final CcnfPreferences prefs;
    /**
     * Read by WidgetUpdateCallback to decide whether to refresh widgets.
     */
    final boolean worldEdition;

    @Override
    public boolean callOnSuccessFromUiThread() {
        return true;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onFailure(IDataAccessError dataAccessError) {
        activity.handleDataAccessError(dataAccessError);
    }

    @Override
    public void onSuccess(EventDietAssistant result) {
        // The loaded event travels inside JobActivityCallback and is used for both the summary and
        // the weight display.
        JobActivityLoader.loadJobActivity(activity, MainActivity.getDate(activity), new JobActivityCallback(this, result));
    }

    DietAssistantCallback(MainActivity activity, CcnfPreferences prefs, boolean worldEdition) {
        this.activity = activity;
        this.prefs = prefs;
        this.worldEdition = worldEdition;
    }
}
