/*
 * Last lookup step of the job-activity fallback chain: it receives the stored activity of the day
 * before the requested day and inserts a new activity for the requested day. The rate is copied
 * from that activity, or, when there is none, mapped from the user's configured activity-rate
 * preference. The insert result goes to NewActivityCallback, while cancellation and failure go
 * straight to the original caller's callback.
 */
package app.myday;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.JobActivityRate;
import org.calnenia.ccnf.common.io.prefs.ActivityRate;

class DefaultRateCallback implements IDataAccessCallback {
    /**
     * Shared request state (activity, requested day, data access, caller's callback) is reached
     * through previousDay.weekAgo.
     */
    final PreviousDayCallback previousDay;

    DefaultRateCallback(PreviousDayCallback previousDay) {
        this.previousDay = previousDay;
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
    public void onSuccess(Object boxedPrevious) {
        // A null result casts without error and means no activity was stored for that day.
        resolveAndInsert((JobActivity) boxedPrevious);
    }

    public void resolveAndInsert(JobActivity previous) {
        // A finishing activity ends the chain at once, returning the loaded value (possibly null)
        // without writing anything.
        if (previousDay.weekAgo.activity.isFinishing()) {
            previousDay.weekAgo.callback.onSuccess(previous);
            return;
        }
        long rateId;
        if (previous == null) {
            // map the configured activity level to a job activity rate
            ActivityRate activityRate = ((ICcnfAppContext) previousDay.weekAgo.activity.getAppContext()).getPreferences().getActivityRate(previousDay.weekAgo.activity);
            if (activityRate == null) {
                rateId = JobActivityRate.NONE.getId();
            } else {
                // LITTLE becomes SITTING, LIGHT STANDING_WALKING, MODERATE MANUAL_LABOR, and both
                // HEAVY and VERY_HEAVY HARD_MANUAL_LABOR; any other constant, like a null
                // preference, gives NONE.
                switch (activityRate) {
                    case LITTLE:
                        rateId = JobActivityRate.SITTING.getId();
                        break;
                    case LIGHT:
                        rateId = JobActivityRate.STANDING_WALKING.getId();
                        break;
                    case MODERATE:
                        rateId = JobActivityRate.MANUAL_LABOR.getId();
                        break;
                    case HEAVY:
                    case VERY_HEAVY:
                        rateId = JobActivityRate.HARD_MANUAL_LABOR.getId();
                        break;
                    default:
                        rateId = JobActivityRate.NONE.getId();
                }
            }
        } else {
            rateId = previous.getJobActivityRateId();
        }
        // Dated weekAgo.time, the originally requested day, not the day the rate was read from.
        JobActivity newActivity = new JobActivity(rateId, previousDay.weekAgo.time);
        NewActivityCallback newActivityCallback = new NewActivityCallback(this, newActivity);
        previousDay.weekAgo.dataAccess.insertJobActivity(previousDay.weekAgo.activity, newActivityCallback, newActivity);
    }

}
