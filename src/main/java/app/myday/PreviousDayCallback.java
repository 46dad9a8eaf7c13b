/*
 * Handles the activity found seven days before the requested day. If one exists, its rate is
 * copied into a new activity for the requested day and the insert result goes to
 * SavedActivityCallback; otherwise it asks for the day before the requested day and hands that
 * result to DefaultRateCallback. Cancellation and failure go to the original caller's callback.
 */
package app.myday;

import java.util.Calendar;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.io.data.JobActivity;

class PreviousDayCallback implements IDataAccessCallback {
    final WeekAgoCallback weekAgo;
    /**
     * Calendar created by WeekAgoCallback; it is reset from weekAgo.time before use, so its prior
     * value is not relied on.
     */
    final Calendar        calendar;

    PreviousDayCallback(final WeekAgoCallback weekAgo, final Calendar calendar) {
        this.weekAgo = weekAgo;
        this.calendar = calendar;
    }

    @Override
    public boolean callOnSuccessFromUiThread() {
        return true;
    }

    @Override
    public void onCancelled() {
        weekAgo.callback.onCancelled();
    }

    @Override
    public void onFailure(IDataAccessError error) {
        weekAgo.callback.onFailure(error);
    }

    public void copyOrFetchPrevious(JobActivity previous) {
        // A finishing activity ends the chain with the week-ago value, possibly null, and nothing
        // is written.
        if (weekAgo.activity.isFinishing()) {
            weekAgo.callback.onSuccess(previous);
            return;
        }
        if (previous != null) {
            long rateId = previous.getJobActivityRateId();
            JobActivity newActivity = new JobActivity(rateId, weekAgo.time);
            SavedActivityCallback saved = new SavedActivityCallback(this, newActivity);
            weekAgo.dataAccess.insertJobActivity(weekAgo.activity, saved, newActivity);
        } else {
            // load the activity of the day before (if available)
            calendar.setTime(weekAgo.time.toDate());
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            DateNoTime previousTime = new DateNoTime(calendar.getTime());
            DefaultRateCallback callback = new DefaultRateCallback(this);
            weekAgo.dataAccess.getJobActivity(weekAgo.activity, callback, previousTime);
        }
    }

    @Override
    public void onSuccess(Object boxedPrevious) {
        copyOrFetchPrevious((JobActivity) boxedPrevious);
    }
}
