/*
 * Third step of loading the day list. It receives a Boolean flag for the displayed day from
 * DaySummaryCalculator and decides what the list will show. A null flag shows the error summary,
 * false shows the non-editable day rows, and true starts a background thread that loads the day's
 * consumptions and trainings into a ConsumptionListCallback. It keeps the energy and body weight
 * derived by BodyWeightCallback so later steps can read them. Every UI change is posted to the
 * main looper and applied only if the displayed date has not changed.
 */
package org.calnenia.ccnf.common.gui.myday;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.logic.myday.DisplayProperty;

class FlagCallback implements IDataAccessCallback {
    final BodyWeightCallback bodyWeightCallback;
    /**
     * The energy value computed in BodyWeightCallback. It is passed to every adapter this chain
     * builds.
     */
    final double energy;
    /**
     * The weight after the 75 kg fallback. It is handed to the consumption and training loader.
     */
    final double bodyWeightKg;

    FlagCallback(BodyWeightCallback bodyWeightCallback, double energy, double bodyWeightKg) {
        this.bodyWeightCallback = bodyWeightCallback;
        this.energy = energy;
        this.bodyWeightKg = bodyWeightKg;
    }

    private void applySummaryNow(DateNoTime pDateNoTime, MyDayActivity myDayActivity, double energy, DisplayProperty property, JobActivity jobActivity, boolean refreshWater) {
        // value of the global DateNoTime may have changed in the meantime, in this case
        // there's no need to update the list view
        if (pDateNoTime.equals(myDayActivity.getDisplayDate())) {
            // The summary view consists of only the error item.
            bodyWeightCallback.jobActivityCallback.fragment.updateSummaryAdapter(energy, property);
            bodyWeightCallback.jobActivityCallback.fragment.setJobActivityOnAdapter(jobActivity);
            if (refreshWater) {
                bodyWeightCallback.jobActivityCallback.fragment.refreshWaterAmounts();
            }
        }
    }

    private void applyListNow(DateNoTime pDateNoTime, MyDayActivity myDayActivity, List results, double energy, DisplayProperty property, JobActivity jobActivity, boolean refreshWater) {
        // value of the global DateNoTime may have changed in the meantime, in this case
        // there's no need to update the list view
        if (pDateNoTime.equals(myDayActivity.getDisplayDate())) {
            // The scroll position is never restored for this short list, whatever the refresh
            // asked for.
            bodyWeightCallback.jobActivityCallback.fragment.replaceAdapter(results, false, energy, property);
            bodyWeightCallback.jobActivityCallback.fragment.setJobActivityOnAdapter(jobActivity);
            if (refreshWater) {
                bodyWeightCallback.jobActivityCallback.fragment.refreshWaterAmounts();
            }
        }
    }

    // case: the flag of the day has been loaded
    // after the weight has been loaded: background-thread
    public void handleFlag(Boolean flag) {

        final MyDayActivity awActivity = bodyWeightCallback.jobActivityCallback.activity;
        if (awActivity.isFinishing()) {
            return;
        }

        // A null result means no flag could be determined, and the list falls back to the error
        // summary without loading entries.
        if (flag == null) { // no flag available
            Handler uiHandler = new Handler(Looper.getMainLooper());
            Runnable applyNow = () -> applySummaryNow(bodyWeightCallback.jobActivityCallback.time, bodyWeightCallback.jobActivityCallback.activity, energy,
                    bodyWeightCallback.jobActivityCallback.property, bodyWeightCallback.jobActivity, bodyWeightCallback.jobActivityCallback.refreshWater);
            uiHandler.post(applyNow);
            return;
        }

        final List ready = new ArrayList();
        // For a non-editable day, the list shows only a notice item, plus an item for deleting the
        // day summary in the full edition.
        if (!flag.booleanValue()) { // current day not editable
            ready.add(bodyWeightCallback.jobActivityCallback.fragment.noneditableDayItem);
            if (bodyWeightCallback.jobActivityCallback.fullEdition) {
                ready.add(bodyWeightCallback.jobActivityCallback.fragment.deleteDaySummaryItem);
            }
            // returning to UI thread for adapter
            Handler uiHandler = new Handler(Looper.getMainLooper());
            Runnable applyNow = () -> applyListNow(bodyWeightCallback.jobActivityCallback.time, bodyWeightCallback.jobActivityCallback.activity, ready, energy,
                    bodyWeightCallback.jobActivityCallback.property, bodyWeightCallback.jobActivity, bodyWeightCallback.jobActivityCallback.refreshWater);
            uiHandler.post(applyNow);
            return;
        }

        // The same ready list is handed on, and ConsumptionListCallback fills it with the day's
        // rows.
        final IDataAccessCallback consumptionListCallback = new ConsumptionListCallback(this, ready);

        // The values are copied into locals before the thread starts, so the lambda captures fixed
        // references.
        final MyDayActivity activity = bodyWeightCallback.jobActivityCallback.activity;
        final ICcnfAppContext appContext = bodyWeightCallback.jobActivityCallback.appContext;
        final DateNoTime todayNoTime = bodyWeightCallback.jobActivityCallback.time;
        // Loads one day only, since the start and end dates are both the displayed date, using the
        // body weight derived earlier.
        final Runnable loader = () -> activity.getAppContext().getDataAccess().getAllConsumptionsAndTrainings(
                activity, appContext, consumptionListCallback, todayNoTime, todayNoTime,
                bodyWeightKg, true, null);

        // The load runs on its own new thread, so handleFlag returns at once.
        // ConsumptionListCallback then handles the result, including posting it to the UI.
        final Thread thread = new Thread(loader);
        thread.start();

        // The loader callback includes the UI-handler
    }

    @Override
    public void onSuccess(Object result) {
        handleFlag((Boolean) result);
    }

    /**
     * Returning false means the flag arrives off the UI thread, which is why every branch of
     * handleFlag posts through a main-looper handler.
     */
    @Override
    public boolean callOnSuccessFromUiThread() {
        return false;
    }

    @Override
    public void onFailure(IDataAccessError aError) {
        // A failure changes the list only while the same date is still displayed.
        if (bodyWeightCallback.jobActivityCallback.time.equals(bodyWeightCallback.jobActivityCallback.activity.getDisplayDate())) {
            bodyWeightCallback.jobActivityCallback.activity.handleDataAccessError(aError);
            bodyWeightCallback.jobActivityCallback.fragment.updateSummaryAdapter(energy, bodyWeightCallback.jobActivityCallback.property);
            bodyWeightCallback.jobActivityCallback.fragment.setJobActivityOnAdapter(bodyWeightCallback.jobActivity);
            if (bodyWeightCallback.jobActivityCallback.refreshWater) {
                bodyWeightCallback.jobActivityCallback.fragment.refreshWaterAmounts();
            }
        }
    }

    @Override
    public void onCancelled() {
    }
}
