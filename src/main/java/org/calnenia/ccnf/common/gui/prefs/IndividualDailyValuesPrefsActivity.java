/*
 * Hosts the individual daily values settings with a navigation drawer and holds the
 * IndividualDailyValuesWithDefaults that registered listeners read through getValues. Each resume
 * loads today's diet assistant event; if the assistant is not inactive, the activity finishes.
 * Otherwise it loads the body weight for the current moment, builds fresh values from it and the
 * preferences, and notifies the data-change listeners. Pressing back first tells the transfer
 * listeners to hand over their edited values. Each listener list is guarded by its own monitor and
 * is emptied on destroy.
 */
package org.calnenia.ccnf.common.gui.prefs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.support.loader.BodyWeightLoader;
import org.calnenia.ccnf.common.support.loader.DietAssistantLoader;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.IDataChangeListener;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.prefs.IndividualDailyValuesWithDefaults;

public class IndividualDailyValuesPrefsActivity extends AbstractNavDrawerActivity {

    /**
     * Callback that is asked to hand over its edited values before the activity closes.
     */
    public interface ITransferValuesListener {
        public void transferEditedValuesValues();
    }

    /**
     * Both lists reject null and ignore duplicate registrations, and listeners are notified in
     * registration order. A listener must not register or unregister on the same list from inside
     * its callback: the monitor is reentrant, so that would modify the ArrayList during iteration
     * and throw ConcurrentModificationException.
     */
    private final List<IDataChangeListener> changeListeners = new ArrayList<IDataChangeListener>();
    private final List<ITransferValuesListener> transferListeners = new ArrayList<IndividualDailyValuesPrefsActivity.ITransferValuesListener>();
    /**
     * Null until the first body-weight load succeeds, so getValues can return null before then; it
     * is replaced on each resume.
     */
    private IndividualDailyValuesWithDefaults values;

    /**
     * Notifies listeners after values has been rebuilt; it is called from the body-weight
     * callback, which asks to run on the UI thread.
     */
    private void fireDataChangedEvent() {
        synchronized (this.changeListeners) {
            for (final IDataChangeListener listener : this.changeListeners) {
                listener.dataChanged();
            }
        }
    }

    public void addDataChangeListener(final IDataChangeListener pListener) {
        if (pListener == null) {
            throw new IllegalArgumentException("listener was null");
        }
        synchronized (this.changeListeners) {
            if (!this.changeListeners.contains(pListener)) {
                this.changeListeners.add(pListener);
            }
        }
    }

    public void addTransferValuesListener(final ITransferValuesListener pListener) {
        if (pListener == null) {
            throw new IllegalArgumentException("listener was null");
        }
        synchronized (this.transferListeners) {
            if (!this.transferListeners.contains(pListener)) {
                this.transferListeners.add(pListener);
            }
        }
    }

    /**
     * Public so the hosting flow can request a transfer; onBackPressed calls it before closing.
     */
    public void fireTransferValuesEvent() {
        synchronized (this.transferListeners) {
            for (final ITransferValuesListener listener : this.transferListeners) {
                listener.transferEditedValuesValues();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getAdMobUnitId() {
        // No ad unit is used; supportsBannerAds also returns false.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getDateForNextActivity() {
        // Zero means this screen passes no date on to the next activity.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getMainLayoutId() {
        return R.id.mainLayout;
    }

    public IndividualDailyValuesWithDefaults getValues() {
        return this.values;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
        // Edits are collected before the superclass starts closing the activity. If that call
        // throws an IllegalStateException, for example once the state has been saved, the activity
        // is finished directly.
        this.fireTransferValuesEvent();
        try {
            super.onBackPressed();
        } catch (final IllegalStateException e) {
            // fall back to simply finishing the activity
            this.finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        // The content view must be set before the toolbar lookup and initNavDrawer, because both
        // find views by id in this layout.
        this.setContentView(R.layout.inddailyvalues_prefs_activity);
        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.prefs_inddailyvalues_title);
            this.setSupportActionBar(toolbar);
        }
        this.initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // Drops every listener so none is called, or kept referenced, after destruction.
        synchronized (this.changeListeners) {
            this.changeListeners.clear();
        }
        synchronized (this.transferListeners) {
            this.transferListeners.clear();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public boolean onOptionsItemSelected(final MenuItem pMenuItem) {
        // The drawer toggle gets the item first; if the toggle is null or does not consume it, the
        // superclass handles it.
        return this.navDrawerToggle != null && this.navDrawerToggle.onOptionsItemSelected(pMenuItem)
                || super.onOptionsItemSelected(pMenuItem);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        final CcnfPreferences prefs = this.getAppContext().getPreferences();
        final IDataAccessCallback<EventDietAssistant> eventCallback = new IDataAccessCallback<EventDietAssistant>() {

            @Override
            public void onSuccess(final EventDietAssistant pData) {
                // The event is assumed non-null; any run state other than INACTIVE closes this
                // settings screen.
                if (!DietAssistantRunStates.INACTIVE.equals(pData.getRunState())) {
                    // diet assistant is not inactive, exit this activity
                    IndividualDailyValuesPrefsActivity.this.finish();
                } else {
                    final IDataAccessCallback<BodyWeight> bodyWeightCallback = new IDataAccessCallback<BodyWeight>() {

                        @Override
                        public void onSuccess(final BodyWeight pData) {
                            // A missing weight is handled like any load error, through
                            // handleDataAccessError.
                            if (pData == null) {
                                this.onFailure(new UnknownDataAccessError());
                            } else {
                                final double actualWeightKg = pData.getWeightKg();
                                // Values are rebuilt from the current weight in kilograms and the
                                // preferences, then listeners are notified.
                                IndividualDailyValuesPrefsActivity.this.values = new IndividualDailyValuesWithDefaults(
                                        IndividualDailyValuesPrefsActivity.this, actualWeightKg, prefs);
                                IndividualDailyValuesPrefsActivity.this.fireDataChangedEvent();
                            }
                        }

                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            return true;
                        }

                        @Override
                        public void onCancelled() {
                            // nothing to do
                        }

                        @Override
                        public void onFailure(final IDataAccessError pError) {
                            IndividualDailyValuesPrefsActivity.this.handleDataAccessError(pError);
                        }

                    };
                    // Loads the weight for the current date and time rather than for midnight.
                    BodyWeightLoader.load(IndividualDailyValuesPrefsActivity.this,
                            ((ICcnfAppContext) IndividualDailyValuesPrefsActivity.this.getAppContext()).getDataAccess(),
                            bodyWeightCallback, new Date(), false);
                }
            }

            @Override
            public void onCancelled() {
                // nothing to do
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }

            @Override
            public void onFailure(final IDataAccessError pError) {
                IndividualDailyValuesPrefsActivity.this.handleDataAccessError(pError);
            }

        };
        // The diet assistant event is looked up for today with the time removed.
        DietAssistantLoader.load(this, DateUtil.removeTime(new Date()), eventCallback, true);
    }

    @Override
    public void pressedNavDrawerDietAssiButton(final View pButton) {
        super.pressedNavDrawerDietAssiButton(pButton);
        // Opening the diet assistant from the drawer also closes this screen.
        this.finish();
    }

    /**
     * Null is rejected; removing a listener that was never added changes nothing.
     */
    public void removeDataChangeListener(final IDataChangeListener pListener) {
        if (pListener == null) {
            throw new IllegalArgumentException("listener was null");
        }
        synchronized (this.changeListeners) {
            this.changeListeners.remove(pListener);
        }
    }

    /**
     * Same rules as removeDataChangeListener, applied to the transfer listeners.
     */
    public void removeTransferValuesListener(final ITransferValuesListener pListener) {
        if (pListener == null) {
            throw new IllegalArgumentException("listener was null");
        }
        synchronized (this.transferListeners) {
            this.transferListeners.remove(pListener);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean supportsBannerAds() {
        return false;
    }

}
