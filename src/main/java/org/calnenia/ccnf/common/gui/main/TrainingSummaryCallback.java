/*
 * Third link of the chain begun by BodyWeightCallback: takes the day's training summary and loads
 * the daily job activity energy for the body weight and date, handing the summary to a
 * JobActivitySummaryCallback. It keeps the consumptions and trainings list for that next link to
 * filter. Cancellation and failure go to the outer callback two parent steps away.
 */
package org.calnenia.ccnf.common.gui.main;

import android.os.Handler;
import android.os.Looper;

import energy2.JobActivityEnergy;

import java.util.List;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.ccnf.common.io.data.TrainingStatisticsSummary;

class TrainingSummaryCallback implements IDataAccessCallback<TrainingStatisticsSummary> {

    final ConsumptionsCallback parent;
    /**
     * Untyped list that may be null; JobActivitySummaryCallback reads it and keeps only
     * Consumption entries.
     */
    final List consumptionsTrainings;

    @Override
    public boolean callOnSuccessFromUiThread() {
        return false;
    }

    @Override
    public void onCancelled() {
        parent.parent.callback.onCancelled();
    }

    @Override
    public void onFailure(IDataAccessError dataAccessError) {
        parent.parent.callback.onFailure(dataAccessError);
    }

    @Override
    public void onSuccess(TrainingStatisticsSummary result) {
        // A finishing activity stops the chain, and the outer callback is not notified.
        if (parent.parent.activity.isFinishing()) {
            return;
        }
        if (result == null) {
            // callOnSuccessFromUiThread is false, so the failure is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> parent.parent.callback.onFailure(new UnknownDataAccessError()));
            return;
        }
        final IDataAccessCallback callback = new JobActivitySummaryCallback(this, result);
        // The weight from ConsumptionsCallback is passed into the job activity energy calculation.
        JobActivityEnergy.loadDailyEnergy(parent.parent.activity,
                parent.parent.activity.getAppContext(), callback, parent.weightKg, MainActivity.getDate(parent.parent.activity));
    }

    TrainingSummaryCallback(ConsumptionsCallback parent, List consumptionsAndTrainings) {
        this.parent = parent;
        this.consumptionsTrainings = consumptionsAndTrainings;
    }
}
