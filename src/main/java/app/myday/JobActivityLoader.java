/*
 * Entry point of the job-activity lookup: it checks its inputs, then asks the app's data access
 * for the requested day's activity and hands the answer to WeekAgoCallback, which drives any
 * fallback and finally calls the caller's callback.
 */
package app.myday;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;

/**
 * Loads Job activity with fallback to 1 week ago.
 */
public abstract class JobActivityLoader {

    public static void loadJobActivity(AbstractCalneNiaActivity activity, DateNoTime time, IDataAccessCallback callback) {
        // Null time or activity, or a finishing activity, ends with success and null; callback is
        // used here, so it must not be null.
        if (time == null || activity == null || activity.isFinishing()) {
            callback.onSuccess(null);
            return;
        }

        ICcnfDataAccess dataAccess = ((ICcnfAppContext) activity.getAppContext()).getDataAccess();
        dataAccess.getJobActivity(activity, new WeekAgoCallback(activity, callback, time, dataAccess), time);
    }

}
