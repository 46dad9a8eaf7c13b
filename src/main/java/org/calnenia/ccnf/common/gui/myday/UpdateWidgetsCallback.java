/*
 * Last step of the My Day reset chain: once the job activity for the date has been cleared, it
 * refreshes the MyDayActivity and asks the data access layer to update the widgets. It reaches the
 * activity by walking back through ClearJobActivityCallback, DeleteDaySummaryCallback and
 * LoadDaySummaryCallback.
 */
package org.calnenia.ccnf.common.gui.myday;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;

/**
 * Refreshes the activity and updates the widgets.
 *
 */
class UpdateWidgetsCallback implements IDataAccessCallback {

    final ClearJobActivityCallback clearCallback;

    /**
     * Only constructor.
     * 
     * @param clearCallback the corresponding ClearJobActivityCallback
     */
    UpdateWidgetsCallback(final ClearJobActivityCallback clearCallback) {
        this.clearCallback = clearCallback;
    }

    @Override
    public boolean callOnSuccessFromUiThread() {
        // This is the only step in the chain that returns true, and the only one that calls
        // notifyRefresh on the activity.
        return true;
    }

    @Override
    public void onCancelled() {
        // do nothing
    }

    @Override
    public void onFailure(final IDataAccessError error) {
        this.clearCallback.deleteCallback.loadCallback.activity.handleDataAccessError(error);
    }

    @Override
    public void onSuccess(final Object responseObject) {
        refreshWidgets((Void) responseObject);
    }

    public void refreshWidgets(final Void nothing) {
        final MyDayActivity activity = this.clearCallback.deleteCallback.loadCallback.activity;
        activity.notifyRefresh(false, false);
        activity.getAppContext().getDataAccess().updateWidgets(activity.getApplication(), activity,
            activity.getAppContext());
    }
}
