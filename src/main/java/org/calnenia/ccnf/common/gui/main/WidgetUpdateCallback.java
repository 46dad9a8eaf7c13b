/*
 * Last step of the chain begun by DietAssistantCallback: after the energy summary is shown, it
 * displays the weight summary and refreshes app widgets only for today's date. Failures go to the
 * activity's handleDataAccessError, and cancellation is ignored.
 */
package org.calnenia.ccnf.common.gui.main;

import android.text.format.DateUtils;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.context.ICcnfAppContext;

class WidgetUpdateCallback implements IDataAccessCallback<Void> {

    final JobActivityCallback parent;

    @Override
    public boolean callOnSuccessFromUiThread() {
        return true;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onFailure(IDataAccessError dataAccessError) {
        parent.parent.activity.handleDataAccessError(dataAccessError);
    }

    @Override
    public void onSuccess(Void result) {
        // The weight summary is shown for any date; only the widget refresh below depends on the
        // date.
        MainActivity.invokeDisplayWeightSummary(parent.parent.activity, parent.dietAssistant);
        final boolean gghActive = parent.parent.prefs.isGarmeRaActive(parent.parent.activity);
        // Example: if the activity shows yesterday, isToday is false and widgets are left
        // untouched even in the world edition.
        if (DateUtils.isToday(MainActivity.getDate(parent.parent.activity).getTime())) {
            // For today, widgets refresh if either the world edition or the GarmeRa preference is
            // set.
            if (parent.parent.worldEdition || gghActive) {
                ((ICcnfAppContext) parent.parent.activity.getAppContext()).getDataAccess()
                        .updateWidgets(
                                parent.parent.activity.getApplication(),
                                parent.parent.activity,
                                (ICcnfAppContext) parent.parent.activity.getAppContext());
            }
        }
    }

    WidgetUpdateCallback(JobActivityCallback parent) {
        this.parent = parent;
    }
}
