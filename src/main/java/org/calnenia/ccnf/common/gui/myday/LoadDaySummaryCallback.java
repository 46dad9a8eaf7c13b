package org.calnenia.ccnf.common.gui.myday;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;

/**
 * Callback for loading the DaySummary for the given date.<br>
 * If there is a summary, then it is deleted.
 * If there is no summary, then there is no deleting necessary.
 * 
 */
class LoadDaySummaryCallback implements IDataAccessCallback {

    /**
     * Later steps in the chain reach the activity and the date through this callback, so both
     * fields must be set before loadDaySummary runs.
     */
    final MyDayActivity activity;
    final DateNoTime date;

    /**
     * Only constructor.
     * 
     * @param activity the corresponding activity
     * @param date the date of the day summary
     */
    LoadDaySummaryCallback(final MyDayActivity activity, final DateNoTime date) {
        this.activity = activity;
        this.date = date;
    }

    @Override
    public boolean callOnSuccessFromUiThread() {
        // False here, unlike UpdateWidgetsCallback, the last step, which returns true before
        // calling into the activity.
        return false;
    }

    @Override
    public void onCancelled() {
        // do nothing
    }

    @Override
    public void onFailure(final IDataAccessError error) {
        this.activity.handleDataAccessError(error, true);
    }

    @Override
    public void onSuccess(final Object responseObject) {
        // Only null can be cast to Void; any other response object throws ClassCastException.
        loadDaySummary((Void) responseObject);
    }

    public void loadDaySummary(final Void nothing) {
        final IDataAccessCallback next = new DeleteDaySummaryCallback(this);
        // First step: look up the summary for the date, then delete it, clear the job activity and
        // update the widgets.
        this.activity.getAppContext().getDataAccess().getDaySummaryForDate(this.activity, next, this.date);
    }
}
