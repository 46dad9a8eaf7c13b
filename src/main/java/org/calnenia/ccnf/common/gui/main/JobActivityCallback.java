/*
 * Link between DietAssistantCallback and WidgetUpdateCallback: once job activity loads, it
 * triggers the energy and nutrition summary display, with WidgetUpdateCallback as its completion
 * callback.
 */
package org.calnenia.ccnf.common.gui.main;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.data.JobActivity;

class JobActivityCallback implements IDataAccessCallback<JobActivity> {

    final DietAssistantCallback parent;
    final EventDietAssistant dietAssistant;

    @Override
    public boolean callOnSuccessFromUiThread() {
        return true;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onFailure(IDataAccessError dataAccessError) {
        parent.activity.handleDataAccessError(dataAccessError);
    }

    @Override
    public void onSuccess(JobActivity jobActivity) {
        // The loaded jobActivity is not used; its arrival only signals that the summary can be
        // displayed with the diet assistant from the previous step.
        MainActivity.invokeDisplayEnergyAndNutritionSummary(parent.activity, new WidgetUpdateCallback(this), dietAssistant);
    }

    JobActivityCallback(DietAssistantCallback parent, EventDietAssistant dietAssistant) {
        this.parent = parent;
        this.dietAssistant = dietAssistant;
    }
}
