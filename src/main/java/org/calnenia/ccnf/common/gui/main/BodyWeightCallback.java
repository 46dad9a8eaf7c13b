/*
 * Receives the day's body weight, stores it on the activity, then starts a new thread that loads
 * the day's consumptions and trainings into a ConsumptionsCallback. It is the first link of a
 * chain (ConsumptionsCallback, TrainingSummaryCallback, JobActivitySummaryCallback,
 * StatisticsCallback) whose links reach this object through their parent fields to use its
 * activity, outer callback, diet assistant and preferences. Cancellation and failure at any link
 * go to the outer callback.
 */
package org.calnenia.ccnf.common.gui.main;

import android.os.Handler;
import android.os.Looper;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;

class BodyWeightCallback implements IDataAccessCallback<BodyWeight> {

    final MainActivity activity;
    /**
     * Outer callback told when the chain finishes, fails or is cancelled; later links reach it
     * through their parent fields.
     */
    final IDataAccessCallback callback;
    final EventDietAssistant dietAssistant;
    final CcnfPreferences prefs;

    @Override
    public boolean callOnSuccessFromUiThread() {
        // Returns false, and onSuccess below posts its null-result failure to the main looper
        // rather than calling the outer callback directly.
        return false;
    }

    @Override
    public void onCancelled() {
        callback.onCancelled();
    }

    @Override
    public void onFailure(IDataAccessError dataAccessError) {
        callback.onFailure(dataAccessError);
    }

    @Override
    public void onSuccess(BodyWeight result) {
        // A finishing activity ends the chain here, and the outer callback is not notified.
        if (activity.isFinishing()) {
            return;
        }
        if (result == null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(new UnknownDataAccessError()));
            return;
        }
        MainActivity.setBodyWeight(activity, result);
        // The weight is read back from the activity after storing it, so later links use what the
        // activity holds.
        final double weightKg = MainActivity.getBodyWeight(activity).getWeightKg();
        final IDataAccessCallback callback = new ConsumptionsCallback(this, weightKg);
        // The same date is passed as start and end, so the query covers that single day.
        Runnable r = () -> activity.getAppContext().getDataAccess().getAllConsumptionsAndTrainings(
                activity, activity.getAppContext(), callback, MainActivity.getDate(activity), MainActivity.getDate(activity), weightKg, true, null);
        new Thread(r).start();
    }

    BodyWeightCallback(MainActivity activity, IDataAccessCallback callback, EventDietAssistant dietAssistant, CcnfPreferences prefs) {
        this.activity = activity;
        this.callback = callback;
        this.dietAssistant = dietAssistant;
        this.prefs = prefs;
    }
}
