/*
 * Second step of loading the day list: it receives the body weight for the displayed date and
 * derives a weight and an energy value from it. It then asks DaySummaryCalculator whether the day
 * is empty, and hands both values to a new FlagCallback. It reads every setting through the
 * JobActivityCallback that created it, and passes the loaded JobActivity and the meal expand state
 * on unchanged.
 */
package org.calnenia.ccnf.common.gui.myday;

import java.util.Map;

import energy2.ReferenceCriteriaTable;

import app.myday.DaySummaryCalculator;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.JobActivity;

class BodyWeightCallback implements IDataAccessCallback {
    final JobActivityCallback jobActivityCallback;
    final JobActivity jobActivity;
    /**
     * Maps a meal name to a Boolean expand flag. ConsumptionListCallback reads it to decide which
     * meals list their entries below the header.
     */
    final Map mealExpandState;

    BodyWeightCallback(JobActivityCallback jobActivityCallback, JobActivity jobActivity, Map mealExpandState) {
        this.jobActivityCallback = jobActivityCallback;
        this.jobActivity = jobActivity;
        this.mealExpandState = mealExpandState;
    }

    // case: the weight has been loaded before executing the consumption loader
    // in the background thread
    public void handleBodyWeight(BodyWeight bodyWeight) {

        final MyDayActivity awActivity = jobActivityCallback.activity;
        // Stops the chain once the activity is closing, so no later loader or UI post is started.
        if (awActivity.isFinishing()) {
            return;
        }

        // A missing weight, or one below 0.1 kg, falls back to 75 kg. For example, null, 0 or -3
        // all give 75, while 68.5 stays 68.5.
        final double weightKg = (bodyWeight == null)
                ? 75d
                : (bodyWeight.getWeightKg() < 0.1) ? 75d : bodyWeight.getWeightKg();

        // paranoid: energy may be < 0.1
        final double tempEnergy;
        // With this preference set, the energy is the weight itself, so 80 kg gives 80. Otherwise
        // the reference table's energy is divided by 24, so 2400 gives 100.
        if (jobActivityCallback.preferences.isWeightForTrainingEnergy(jobActivityCallback.activity)) {
            tempEnergy = weightKg;
        }
        else {
            tempEnergy = new ReferenceCriteriaTable(jobActivityCallback.activity, weightKg, 0d,
                    true, jobActivityCallback.preferences).getEnergy() / 24d;
        }
        // ensure that we really have something
        final double energy = (tempEnergy < 0.1) ? ((weightKg < 0.1) ? 75d : weightKg) : tempEnergy;

        // The FlagCallback carries both derived values forward. Every later step reads them from
        // it instead of recomputing.
        final FlagCallback flagLoaderCallback = new FlagCallback(this, energy, weightKg);
        DaySummaryCalculator.checkDayEmpty(jobActivityCallback.activity, flagLoaderCallback,
                jobActivityCallback.time, jobActivityCallback.edition, jobActivityCallback.proVersion);
    }

    @Override
    public void onSuccess(Object result) {
        handleBodyWeight((BodyWeight) result);
    }

    @Override
    public boolean callOnSuccessFromUiThread() {
        return false;
    }

    @Override
    public void onFailure(IDataAccessError aError) {
        // Acts only while the activity still shows the date this load started for. The list then
        // shows just the error item, with a fixed energy of 50 in place of the computed one.
        if (jobActivityCallback.time.equals(jobActivityCallback.activity.getDisplayDate())) {
            jobActivityCallback.activity.handleDataAccessError(aError);
            jobActivityCallback.fragment.updateSummaryAdapter(50d, jobActivityCallback.property);
            jobActivityCallback.fragment.setJobActivityOnAdapter(jobActivity);
            if (jobActivityCallback.refreshWater) {
                jobActivityCallback.fragment.refreshWaterAmounts();
            }
        }
    }

    @Override
    public void onCancelled() {

    }
}
