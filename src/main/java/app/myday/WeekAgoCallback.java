/*
 * Receives the stored activity for the requested day and starts the fallback chain when there is
 * none. It holds the request state (activity, caller's callback, requested day, data access) that
 * every later callback in the chain reads through it. A found activity, a finishing activity or a
 * day other than today ends the chain at once; otherwise the day seven days earlier is queried
 * through PreviousDayCallback.
 */
package app.myday;

import android.text.format.DateUtils;

import java.util.Calendar;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;

class WeekAgoCallback implements IDataAccessCallback {
    final AbstractCalneNiaActivity activity;
    final IDataAccessCallback         callback;
    final DateNoTime                  time;
    final ICcnfDataAccess             dataAccess;

    WeekAgoCallback(final AbstractCalneNiaActivity activity, final IDataAccessCallback callback, final DateNoTime time,
                    final ICcnfDataAccess dataAccess) {
        this.activity = activity;
        this.callback = callback;
        this.time = time;
        this.dataAccess = dataAccess;
    }

    public void fallbackToWeekAgo(JobActivity jobActivity) {
        // A stored activity is returned as is, and a finishing activity stops further lookups.
        if (activity.isFinishing() || jobActivity != null) {
            callback.onSuccess(jobActivity);
            return;
        }

        // DateUtils.isToday compares the milliseconds against the current date, so past or future
        // days get null instead of copied data.
        if (!DateUtils.isToday(time.getTime())) {
            // only fall back to earlier data for today
            callback.onSuccess(null);
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time.toDate());
        // Calendar arithmetic crosses month and year boundaries: the 15th becomes the 8th, and
        // January 3 becomes December 27 of the previous year.
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        DateNoTime previousTime = new DateNoTime(calendar.getTime());

        // The same calendar is handed on so PreviousDayCallback can reuse it for its day-before
        // lookup.
        PreviousDayCallback previous = new PreviousDayCallback(this, calendar);
        dataAccess.getJobActivity(activity, previous, previousTime);

    }

    @Override
    public boolean callOnSuccessFromUiThread() {
        return true;
    }

    @Override
    public void onCancelled() {
        callback.onCancelled();
    }

    @Override
    public void onFailure(IDataAccessError error) {
        callback.onFailure(error);
    }

    @Override
    public void onSuccess(Object boxedJobActivity) {
        fallbackToWeekAgo((JobActivity) boxedJobActivity);

    }
}
