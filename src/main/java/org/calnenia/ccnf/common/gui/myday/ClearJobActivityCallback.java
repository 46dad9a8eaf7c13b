/*
 * Third step of the My Day reset chain: after the day summary for the date has been deleted or
 * found absent, it asks the data access layer to clear the job activity for that date. It passes
 * UpdateWidgetsCallback on as the next step. The activity and date come through the
 * DeleteDaySummaryCallback and its LoadDaySummaryCallback.
 */
package org.calnenia.ccnf.common.gui.myday;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;

/**
 * Clears the job activity for the given date.
 * 
 */
class ClearJobActivityCallback implements IDataAccessCallback {

    final DeleteDaySummaryCallback deleteCallback;

    /**
     * Only constructor.
     * 
     * @param deleteCallback the corresponding DeleteDaySummaryCallback
     */
    ClearJobActivityCallback(final DeleteDaySummaryCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    @Override
    public boolean callOnSuccessFromUiThread() {
        return false;
    }

    @Override
    public void onCancelled() {
        // do nothing
    }

    @Override
    public void onFailure(final IDataAccessError error) {
        this.deleteCallback.loadCallback.activity.handleDataAccessError(error, true);
    }

    @Override
    public void onSuccess(final Object responseObject) {
        // The response is expected to be null, since DeleteDaySummaryCallback calls this directly
        // with null when no summary exists, and casting null to Void succeeds.
        clearJobs((Void) responseObject);
    }

    public void clearJobs(final Void nothing) {
        final IDataAccessCallback next = new UpdateWidgetsCallback(this);
        this.deleteCallback.loadCallback.activity.getAppContext().getDataAccess()
            .clearJobActivity(this.deleteCallback.loadCallback.activity, next,
                this.deleteCallback.loadCallback.date);
    }
}
