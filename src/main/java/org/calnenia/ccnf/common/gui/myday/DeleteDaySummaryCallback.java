package org.calnenia.ccnf.common.gui.myday;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.io.data.DaySummary;

/**
 * Callback for deleting the current DaySummary for the given date.<br>
 * If there is a summary, then it is deleted.<br>
 * If there is no summary, then there is no deleting necessary.<br>
 * 
 */
class DeleteDaySummaryCallback implements IDataAccessCallback {
    
    /**
     * ClearJobActivityCallback and UpdateWidgetsCallback reach the activity and date through this
     * reference.
     */
    final LoadDaySummaryCallback loadCallback;

    /**
     * Only constructor.
     * 
     * @param loadCallback the corresponding LoadDaySummaryCallback
     */
    DeleteDaySummaryCallback(final LoadDaySummaryCallback loadCallback) {
        this.loadCallback = loadCallback;
    }
    
    @Override
    public boolean callOnSuccessFromUiThread() {
        return false;
    }

    @Override
    public void onCancelled() {
        //do nothing
    }

    @Override
    public void onFailure(final IDataAccessError error) {
        this.loadCallback.activity.handleDataAccessError(error);
    }

    @Override
    public void onSuccess(final Object responseObject) {
        // The response must be a DaySummary or null; any other type throws ClassCastException.
        handleDaySummary((DaySummary) responseObject);
    }
    
    /**
     * A null summary means none is stored for the date. The delete is skipped, but
     * next.onSuccess(null) is called directly on the current thread. The job activity is therefore
     * still cleared and the widgets updated.
     */
    public void handleDaySummary(final DaySummary daySummary) {
        final IDataAccessCallback next = new ClearJobActivityCallback(this);
        if (daySummary == null) {
            next.onSuccess(null);
        } else {
            this.loadCallback.activity.getAppContext().getDataAccess()
            .deleteDaySummary(this.loadCallback.activity, next, daySummary.getId());
        }
    }
}
