/*
 * Fourth link of the chain begun by BodyWeightCallback: takes the day's job activity energy
 * summary, keeps only the Consumption entries from the list saved by TrainingSummaryCallback, and
 * loads day summaries through the activity's day summary calculator. Three preference values
 * (points system, fiber in carbs, water from liquids only) shape that load. The job activity
 * summary is handed to StatisticsCallback, which also reads this object's training summary.
 * Cancellation and failure go to the outer callback.
 */
package org.calnenia.ccnf.common.gui.main;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.JobActivityStatisticsSummary;
import org.calnenia.ccnf.common.io.data.TrainingStatisticsSummary;

class JobActivitySummaryCallback implements IDataAccessCallback<JobActivityStatisticsSummary> {

    final TrainingSummaryCallback parent;
    /**
     * Training summary from the previous link, read by StatisticsCallback.
     */
    final TrainingStatisticsSummary trainingSummary;

    @Override
    public boolean callOnSuccessFromUiThread() {
        return false;
    }

    @Override
    public void onCancelled() {
        // Three parent steps: TrainingSummaryCallback, ConsumptionsCallback, then
        // BodyWeightCallback, which holds the outer callback.
        parent.parent.parent.callback.onCancelled();
    }

    @Override
    public void onFailure(IDataAccessError dataAccessError) {
        parent.parent.parent.callback.onFailure(dataAccessError);
    }

    @Override
    public void onSuccess(JobActivityStatisticsSummary result) {
        if (parent.parent.parent.activity.isFinishing()) {
            return;
        }
        if (result == null) {
            // callOnSuccessFromUiThread is false, so the failure is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> parent.parent.parent.callback.onFailure(new UnknownDataAccessError()));
            return;
        }
        final IDataAccessCallback callback = new StatisticsCallback(this, result);
        // Example: a list of [consumption A, training T, consumption B] yields [A, B]; a null list
        // yields an empty list.
        final List<Consumption> consumptions = new ArrayList<>();
        if (parent.consumptionsTrainings != null) {
            for (Object o : parent.consumptionsTrainings) {
                if (o instanceof Consumption) {
                    consumptions.add((Consumption) o);
                }
            }
        }
        // The same date is passed as start and end, limiting the summaries to that single day.
        MainActivity.getDaySummaryCalc(parent.parent.parent.activity).loadSummaries(parent.parent.parent.activity, parent.parent.parent.activity.getAppContext(),
                callback, parent.parent.parent.prefs.getWwPointsSystem(parent.parent.parent.activity),
                parent.parent.parent.prefs.isCarbsIncludeFiber(parent.parent.parent.activity),
                parent.parent.parent.prefs.isWaterFromLiquidsOnly(parent.parent.parent.activity),
                MainActivity.getDate(parent.parent.parent.activity), MainActivity.getDate(parent.parent.parent.activity), null, null, consumptions);
    }

    JobActivitySummaryCallback(TrainingSummaryCallback parent, TrainingStatisticsSummary trainingSummary) {
        this.parent = parent;
        this.trainingSummary = trainingSummary;
    }
}
