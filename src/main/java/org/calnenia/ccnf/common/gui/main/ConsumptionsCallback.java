/*
 * Second link of the chain begun by BodyWeightCallback: takes the day's consumptions and trainings
 * and asks TrainingStatistics for a training summary of the same single day. The list goes to the
 * TrainingSummaryCallback it creates, which keeps it for JobActivitySummaryCallback to filter.
 * Cancellation and failure go to the outer callback held by BodyWeightCallback.
 */
package org.calnenia.ccnf.common.gui.main;

import energy2.TrainingStatistics;

import java.util.List;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.database.IIdProvider;

class ConsumptionsCallback implements IDataAccessCallback<List<IIdProvider>> {

    final BodyWeightCallback parent;
    /**
     * Body weight in kilograms, read later by TrainingSummaryCallback and StatisticsCallback.
     */
    final double weightKg;

    @Override
    public boolean callOnSuccessFromUiThread() {
        return false;
    }

    @Override
    public void onCancelled() {
        parent.callback.onCancelled();
    }

    @Override
    public void onFailure(IDataAccessError dataAccessError) {
        parent.callback.onFailure(dataAccessError);
    }

    @Override
    public void onSuccess(List<IIdProvider> consumptionsAndTrainings) {
        // The list is passed on as received; JobActivitySummaryCallback treats a null list as
        // empty.
        final IDataAccessCallback callback = new TrainingSummaryCallback(this, consumptionsAndTrainings);
        TrainingStatistics.loadSummaryForContext(parent.activity, parent.activity.getAppContext(),
                callback, MainActivity.getDate(parent.activity), MainActivity.getDate(parent.activity), null, null, consumptionsAndTrainings);
    }

    ConsumptionsCallback(BodyWeightCallback parent, double weightKg) {
        this.parent = parent;
        this.weightKg = weightKg;
    }
}
