/*
 * Finishes the default-rate branch of the fallback chain: after the new job activity has been
 * inserted, it asks the data access to refresh the app widgets and then reports the new activity
 * to the original caller. Cancellation and failure are passed to that caller unchanged.
 */
package app.myday;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;

class NewActivityCallback implements IDataAccessCallback {
    final DefaultRateCallback defaultRate;
    /**
     * The activity handed to the insert; success reports this object rather than anything returned
     * by the insert.
     */
    final JobActivity         jobActivity;

    NewActivityCallback(DefaultRateCallback defaultRate, JobActivity jobActivity) {
        this.defaultRate = defaultRate;
        this.jobActivity = jobActivity;
    }

    @Override
    public boolean callOnSuccessFromUiThread() {

        return true;
    }

    @Override
    public void onCancelled() {
        defaultRate.previousDay.weekAgo.callback.onCancelled();
    }

    @Override
    public void onFailure(IDataAccessError error) {
        defaultRate.previousDay.weekAgo.callback.onFailure(error);
    }

    @Override
    public void onSuccess(Object insertedId) {
        // The inserted id arrives boxed and is cast to Long before the widget refresh runs.
        onWidgetsUpdated((Long) insertedId);
    }

    public void onWidgetsUpdated(Long insertedId) {
        ICcnfDataAccess dataAccess = ((ICcnfAppContext) defaultRate.previousDay.weekAgo.activity.getAppContext()).getDataAccess();
        // Widgets are refreshed before the caller is notified, so the caller's onSuccess runs
        // after the refresh was requested.
        dataAccess.updateWidgets(defaultRate.previousDay.weekAgo.activity.getApplication(), defaultRate.previousDay.weekAgo.activity, (ICcnfAppContext) defaultRate.previousDay.weekAgo.activity.getAppContext());
        defaultRate.previousDay.weekAgo.callback.onSuccess(jobActivity);
    }

}
