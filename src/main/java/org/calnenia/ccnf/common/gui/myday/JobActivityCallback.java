/*
 * First step of loading the day list. It holds a fixed snapshot of the refresh parameters taken by
 * MyDayFragment.onRefresh: the date, display property, edition flags and whether to restore the
 * scroll position and refresh the water amounts. When the job activity arrives, it starts the body
 * weight load, and every later callback reads these fields through it.
 */
package org.calnenia.ccnf.common.gui.myday;

import java.util.Map;

import app.dataload.BodyWeightLoader;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.myday.DisplayProperty;

// case: The job activity has been loaded, the weight must be loaded now
class JobActivityCallback implements IDataAccessCallback {
    final MyDayFragment fragment;
    final MyDayActivity activity;
    final CcnfPreferences preferences;
    /**
     * The date this load was started for. Later steps compare it with the activity's current
     * display date and drop their results if the user has moved on.
     */
    final DateNoTime time;
    final DisplayProperty property;
    final boolean refreshWater;
    final boolean fullEdition;
    final boolean restoreScroll;
    final ICcnfAppContext appContext;
    final CcnfEdition edition;
    final boolean proVersion;

    JobActivityCallback(MyDayFragment fragment, MyDayActivity activity, CcnfPreferences preferences, DateNoTime time, DisplayProperty property, boolean refreshWater, boolean fullEdition, boolean restoreScroll, ICcnfAppContext appContext, CcnfEdition edition, boolean proVersion) {
        this.fragment = fragment;
        this.activity = activity;
        this.preferences = preferences;
        this.time = time;
        this.property = property;
        this.refreshWater = refreshWater;
        this.fullEdition = fullEdition;
        this.restoreScroll = restoreScroll;
        this.appContext = appContext;
        this.edition = edition;
        this.proVersion = proVersion;
    }

    /**
     * The meal expand state is read here, on the UI thread, and travels unchanged through the rest
     * of the chain. It is passed as true to the weight loader.
     */
    public void loadJobActivity(JobActivity jobActivity) {
        Map mealExpandState = this.activity.getMealExpandState();
        final BodyWeightCallback callback = new BodyWeightCallback(this, jobActivity, mealExpandState);
        BodyWeightLoader.getWeightByDate(this.activity, appContext.getDataAccess(), callback, time, true);
    }

    @Override
    public void onSuccess(Object result) {
        loadJobActivity((JobActivity) result);
    }

    @Override
    public boolean callOnSuccessFromUiThread() {
        // Unlike the later steps, this result is delivered on the UI thread, so the activity's
        // state can be read directly.
        return true;
    }

    @Override
    public void onFailure(IDataAccessError aError) {
        // A failure here only reports the error. The list keeps whatever it last showed and no
        // date check is made.
        activity.handleDataAccessError(aError);
    }

    @Override
    public void onCancelled() {
    }
    
}
