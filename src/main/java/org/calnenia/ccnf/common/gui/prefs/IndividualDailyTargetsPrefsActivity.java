/*
 * Screen for editing individual daily targets, acting as a hub for two lists of registered
 * listeners. On each resume it loads today's diet-assistant event and closes itself unless the
 * assistant is inactive. Otherwise it loads today's body weight, builds the targets from that
 * weight and the preferences, and notifies the data-change listeners. On back press it first asks
 * the transfer listeners to hand over their edited values, then lets normal back handling
 * continue. Each list has its own lock and is cleared in onDestroy.
 */
package org.calnenia.ccnf.common.gui.prefs;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import app.dataload.BodyWeightLoader;
import app.dataload.DietAssistantEvents;
import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.IDataChangeListener;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.prefs.IndividualDailyTargetsWithDefaults;

public class IndividualDailyTargetsPrefsActivity extends AbstractNavDrawerActivity {

    /**
     * Implemented by listeners holding edited values that have not been transferred yet; it is
     * called on back press before the activity leaves.
     */
    public interface ITransferValuesListener {
        void transferEditedValuesValues ();
    }

    // ================================================================================
    // Fields
    // ================================================================================

    private final List<IDataChangeListener> changeListeners = new ArrayList<>();
    private final List<ITransferValuesListener> transferListeners = new ArrayList<>();
    /**
     * Null until a weight load in onResume succeeds. Each successful load replaces it, and the
     * data-change listeners are then notified.
     */
    private IndividualDailyTargetsWithDefaults targets;

    // ================================================================================
    // Methods
    // ================================================================================

    public void addDataChangeListener(final IDataChangeListener listener) {
        // Null is rejected and a listener already present is not added again, so each one fires
        // only once per event.
        if (listener == null) {
            throw new IllegalArgumentException("listener was null");
        }
        synchronized (changeListeners) {
            if (!changeListeners.contains(listener)) {
                changeListeners.add(listener);
            }
        }
    }

    public void addTransferValuesListener(final ITransferValuesListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener was null");
        }
        synchronized (transferListeners) {
            if (!transferListeners.contains(listener)) {
                transferListeners.add(listener);
            }
        }
    }

    @Override
    protected boolean checkPurineTestPeriod() {
        return true;
    }

    private void fireDataChangedEvent() {
        // Dispatch iterates the live list while holding the lock, so a listener must not add or
        // remove listeners from within dataChanged.
        synchronized (changeListeners) {
            for (IDataChangeListener concreteListener : changeListeners) {
                concreteListener.dataChanged();
            }
        }
    }

    public void fireTransferValuesEvent() {
        // The same rule applies here: a transfer listener must not register or unregister during
        // transferEditedValuesValues.
        synchronized (transferListeners) {
            for (ITransferValuesListener concreteListener : transferListeners) {
                concreteListener.transferEditedValuesValues();
            }
        }
    }

    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    @Override
    public long getDateForNextActivity() {
        return 0;
    }

    @Override
    protected int getMainLayoutId() {
        return R.id.mainLayout;
    }

    /**
     * Returns null until the first successful load, so callers should wait for a data-change
     * event.
     */
    public IndividualDailyTargetsWithDefaults getTargets() {
        return targets;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devLog("IndividualDailyTargetsPrefsActivity", "onCreate");
        setContentView(R.layout.inddailytargets_prefs_activity);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.prefs_inddailytargets_title);
            setSupportActionBar(toolbar);
        }
        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);
        final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Listeners copy their edits first, while the activity is still fully alive.
                fireTransferValuesEvent();
                // disable this callback and pass the back press on to the dispatcher
                try {
                    // Disabling first keeps the re-dispatched back press from reaching this
                    // callback again. If the dispatch throws IllegalStateException, the activity
                    // is simply finished.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                } catch (IllegalStateException ex) {
                    finish();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    @Override
    protected void onDestroy() {
        // Clearing both lists drops the references this activity holds to its registered
        // listeners.
        synchronized (changeListeners) {
            changeListeners.clear();
        }
        synchronized (transferListeners) {
            transferListeners.clear();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance to consume a menu item; the superclass handles
        // the rest.
        return (navDrawerToggle != null && navDrawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Captured so the nested callbacks can reach the activity and its preferences.
        final AbstractCalneNiaActivity act = this;
        final CcnfPreferences prefs = this.getAppContext().getPreferences();
        final IDataAccessCallback<EventDietAssistant> assiRunCallback = new IDataAccessCallback<EventDietAssistant>() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onFailure(IDataAccessError error) {
                handleDataAccessError(error);
            }

            @Override
            public void onSuccess(EventDietAssistant assiEvent) {
                // Any run state other than INACTIVE closes the screen, and the body weight is then
                // never loaded.
                if (!DietAssistantRunStates.INACTIVE.equals(assiEvent.getRunState())) {
                    finish();
                    return;
                }
                final IDataAccessCallback<BodyWeight> weightCallback = new IDataAccessCallback<BodyWeight>() {
                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return true;
                    }

                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onFailure(IDataAccessError error) {
                        handleDataAccessError(error);
                    }

                    @Override
                    public void onSuccess(BodyWeight weight) {
                        // A missing weight goes through the same error handling as a failed load
                        // and leaves targets unchanged.
                        if (weight == null) {
                            onFailure(new UnknownDataAccessError());
                        } else {
                            double kg = weight.getWeightKg();
                            targets = new IndividualDailyTargetsWithDefaults(IndividualDailyTargetsPrefsActivity.this, kg, prefs);
                            fireDataChangedEvent();
                        }
                    }
                };
                // Loads the weight for today, using the date from new DateNoTime(), with this
                // weight callback.
                BodyWeightLoader.getWeightByDate(act, ((ICcnfAppContext) act.getAppContext()).getDataAccess(), weightCallback, new DateNoTime(), false);
            }
        };
        DietAssistantEvents.loadAssistantEventForActivity(this, new DateNoTime(), assiRunCallback);
    }

    @Override
    public void pressedNavDrawerDietAssiButton(View view) {
        super.pressedNavDrawerDietAssiButton(view);
        // Leaves this screen after the inherited drawer handling has run.
        finish();
    }

    /**
     * Removing a listener that is not registered has no effect.
     */
    public void removeDataChangeListener(final IDataChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener was null");
        }
        synchronized (changeListeners) {
            changeListeners.remove(listener);
        }
    }

    public void removeTransferValuesListener(final ITransferValuesListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener was null");
        }
        synchronized (transferListeners) {
            transferListeners.remove(listener);
        }
    }

    @Override
    protected boolean supportsBannerAds() {
        return false;
    }

}
