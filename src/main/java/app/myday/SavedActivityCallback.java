/*
 * Finishes the copy branch of the fallback chain: after the week-ago rate has been stored as a new
 * activity for the requested day, it asks the data access to refresh the app widgets and reports
 * that new activity to the original caller. Cancellation and failure go to that caller unchanged.
 */
package app.myday;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;

class SavedActivityCallback implements IDataAccessCallback {
    final PreviousDayCallback previousDay;
    /**
     * The activity handed to the insert; success reports this object to the caller, not the
     * inserted id.
     */
    final JobActivity         jobActivity;

    SavedActivityCallback(final PreviousDayCallback previousDay, JobActivity jobActivity) {
        this.previousDay = previousDay;
        this.jobActivity = jobActivity;
    }

    @Override
    public boolean callOnSuccessFromUiThread() {
        return true;
    }

    @Override
    public void onCancelled() {
        previousDay.weekAgo.callback.onCancelled();
    }

    @Override
    public void onFailure(IDataAccessError error) {
        previousDay.weekAgo.callback.onFailure(error);
    }

    @Override
    public void onSuccess(Object insertedId) {
        onWidgetsUpdated((Long) insertedId);
    }

    public void onWidgetsUpdated(Long insertedId) {
        ICcnfDataAccess dataAccess = ((ICcnfAppContext) previousDay.weekAgo.activity.getAppContext()).getDataAccess();
        // The widget refresh is requested before the caller is told of success.
        dataAccess.updateWidgets(previousDay.weekAgo.activity.getApplication(), previousDay.weekAgo.activity, (ICcnfAppContext) previousDay.weekAgo.activity.getAppContext());
        previousDay.weekAgo.callback.onSuccess(jobActivity);
    }
}
