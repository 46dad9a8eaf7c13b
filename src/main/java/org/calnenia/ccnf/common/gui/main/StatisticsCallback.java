/*
 * Final link of the chain begun by BodyWeightCallback: takes the day's statistics summary and
 * displays the energy and nutrition summary from the weight, training summary, job activity
 * summary and diet assistant gathered along the chain. It then reports success with a null result
 * to the outer callback.
 */
package org.calnenia.ccnf.common.gui.main;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.ccnf.common.io.data.JobActivityStatisticsSummary;
import org.calnenia.ccnf.common.io.data.StatisticsSummary;

class StatisticsCallback implements IDataAccessCallback<StatisticsSummary> {

    final JobActivitySummaryCallback parent;
    final JobActivityStatisticsSummary jobActivitySummary;

    @Override
    public boolean callOnSuccessFromUiThread() {
        // Returns true, so the null-summary failure below is reported directly, not posted to the
        // main looper as in earlier links.
        return true;
    }

    @Override
    public void onCancelled() {
        // Four parent steps: JobActivitySummaryCallback, TrainingSummaryCallback,
        // ConsumptionsCallback, BodyWeightCallback.
        parent.parent.parent.parent.callback.onCancelled();
    }

    @Override
    public void onFailure(IDataAccessError dataAccessError) {
        parent.parent.parent.parent.callback.onFailure(dataAccessError);
    }

    @Override
    public void onSuccess(StatisticsSummary summary) {
        if (parent.parent.parent.parent.activity.isFinishing()) {
            return;
        }
        // A null summary is reported as an unknown error, and nothing is displayed.
        if (summary == null) {
            parent.parent.parent.parent.callback.onFailure(new UnknownDataAccessError());
            return;
        }
        // parent.parent.parent is the ConsumptionsCallback holding the weight.
        MainActivity.invokeDisplayEnergyAndNutritionSummaryInternal(parent.parent.parent.parent.activity, parent.parent.parent.weightKg,
                summary, parent.trainingSummary, jobActivitySummary, parent.parent.parent.parent.dietAssistant);
        // The outer callback gets no data, only the signal that the display is done.
        parent.parent.parent.parent.callback.onSuccess(null);
    }

    StatisticsCallback(JobActivitySummaryCallback parent, JobActivityStatisticsSummary jobActivitySummary) {
        this.parent = parent;
        this.jobActivitySummary = jobActivitySummary;
    }
}
