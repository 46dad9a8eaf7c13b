/*
 * Runs the Google Fit settings screen. It attaches click handlers when created, listens for
 * shared-preference changes while resumed, and derives each dependent preference's summary and
 * enabled flag from the stored Google Fit config. Switching the "googleFitActive" key on calls
 * GoogleFitManager.connect and passes this fragment as the connection listener, so the outcome
 * arrives in connectionSuccessful or connectionFailed. Switching it off disconnects, deletes
 * locally stored weights and trainings carrying either Google Fit secondary-server status, and
 * clears the related caches. Most entry points first check that the hosting activity exists and is
 * not finishing, and the change listener registered in onResume is removed again in onStop.
 */
package org.calnenia.ccnf.common.gui.prefs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.util.Date;

import org.calnenia.android.common.app.InfoDialogFragment;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.fitness.googlefit.GoogleFitConnectionListener;
import org.calnenia.ccnf.common.fitness.googlefit.GoogleFitManager;
import org.calnenia.ccnf.common.gui.diet.DietAssiSuccessCheckerUtil;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncConfig;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncResult;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.GoogleFitConfig;
import org.calnenia.ccnf.common.io.prefs.GoogleFitTransferMode;

public class GoogleFitPrefsFragment extends PrefsFragment implements GoogleFitConnectionListener {

    /**
     * Log tag, used only when the warning dialog cannot be shown.
     */
    private static final String TAG = GoogleFitPrefsFragment.class.getName();

    /*

     * ######################################################################
     * PRIVATE METHODS
     * ######################################################################
     */

    private void deleteGoogleFitDataFromLocalDb() {

        // Captured as final because the asynchronous callback below also uses it to report
        // failures.
        final GoogleFitPrefsActivity act = getGoogleFitPrefsActivity();

        if (act != null && !act.isFinishing()) {

            final ICcnfDataAccess dataAccess = act.getAppContext().getDataAccess();

            // Database access is asynchronous, so the deletions happen in the callback rather than
            // in this method.
            dataAccess.getInternalDatabaseAccess(act, new IDataAccessCallback<ICcnfDatabase>() {

                @Override
                public void onSuccess(final ICcnfDatabase pData) {
                    // A null database skips the deletions, but both caches below are still
                    // cleared.
                    if (pData != null) {
                        // Entries in both the synced and the sync-open state are removed, for
                        // weights and for trainings alike, so nothing obtained from Google Fit
                        // stays behind after disconnecting.
                        pData.deleteWeightsOfSecondaryServer(SecondaryServerStatus.GOOGLE_FIT_SYNCED);
                        pData.deleteWeightsOfSecondaryServer(SecondaryServerStatus.GOOGLE_FIT_SYNC_OPEN);
                        pData.deleteTrainingsOfSecondaryServer(SecondaryServerStatus.GOOGLE_FIT_SYNCED);
                        pData.deleteTrainingsOfSecondaryServer(SecondaryServerStatus.GOOGLE_FIT_SYNC_OPEN);
                    }
                    // Cleared after the deletions so later reads reload from the database instead
                    // of serving removed entries.
                    dataAccess.clearBodyWeightCache();
                    dataAccess.clearTrainingsCache();
                }

                @Override
                public void onCancelled() {
                    // not used
                }

                @Override
                public boolean callOnSuccessFromUiThread() {
                    // Returning false means onSuccess, which only touches the database and caches,
                    // is not requested on the UI thread.
                    return false;
                }

                @Override
                public void onFailure(final IDataAccessError pError) {
                    // Failures go to the activity's shared data-access error handling.
                    act.handleDataAccessError(pError);
                }
            });

        }

    }

    private GoogleFitPrefsActivity getGoogleFitPrefsActivity() {
        // Returns null when the fragment is detached; the cast fails if the host is any activity
        // other than GoogleFitPrefsActivity.
        return (GoogleFitPrefsActivity) this.getActivity();
    }

    /**
     * Click handler for the minimum sync date preference. It shows an info dialog with the
     * min-sync-date warning and returns true when the activity is usable, otherwise false.
     */
    private boolean showMinSyncDateWarning(final Preference pPreference) {
        final GoogleFitPrefsActivity act = getGoogleFitPrefsActivity();
        if (act != null && !act.isFinishing()) {
            // The activity's snackbar is cancelled before the dialog opens.
            act.cancelSnackbar();
            final Bundle fragmentArgs = new Bundle();
            // The same caller key is passed as a dialog argument and, converted to a string, used
            // as the dialog's fragment tag.
            fragmentArgs.putLong("callerKey", GoogleFitPrefsActivity.CALLER_KEY_DATE_WARNING_DIALOG);
            fragmentArgs.putString("titleString",
                    this.getString(R.string.prefs_datasources_googlefit_title));
            fragmentArgs.putString("messageString",
                    this.getString(R.string.prefs_googlefit_minsyncdate_warning));
            final InfoDialogFragment infoFragment = new InfoDialogFragment();
            infoFragment.setArguments(fragmentArgs);
            try {
                infoFragment.show(act.getSupportFragmentManager(),
                        Long.toString(GoogleFitPrefsActivity.CALLER_KEY_DATE_WARNING_DIALOG));
            } catch (RuntimeException e) {
                // Showing a dialog can throw at runtime, for example an IllegalStateException once
                // the activity state has been saved; the failure is only logged and the handler
                // still returns true.
                Log.e(TAG, "Display of info dialog failed.", e);
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the FAQ address from a string resource in an external viewer. The unused preference
     * parameter gives it a click-listener shape for the lambda in onCreate. It returns true on
     * every path, including when the activity is finishing.
     */
    private boolean openFaqLink(final GoogleFitPrefsActivity pAct,
                                @SuppressWarnings("unused") final Preference pPreference) {
        if (pAct.isFinishing()) {
            return true;
        }
        try {
            final String faqUrl = pAct.getString(R.string.prefs_googlefit_faq_url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(faqUrl));
            // NEW_TASK starts the viewer in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No activity can handle the VIEW intent, so a short multi-line snackbar explains that
            // no browser was found.
            SnackbarManager.show(Snackbar.with(pAct).type(SnackbarType.MULTI_LINE)
                    .text(R.string.error_nobrowser).duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    .animation(true), pAct);
        } catch (SecurityException e) {
            // Starting the viewer was refused, so a different snackbar message is shown.
            SnackbarManager.show(Snackbar.with(pAct).type(SnackbarType.MULTI_LINE)
                    .text(R.string.error_browser_security).duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    .animation(true), pAct);
        }
        return true;
    }

    /**
     * Recomputes summaries and enabled flags from the stored GoogleFitConfig; a preference missing
     * from the screen is skipped. Every dependent preference requires the connection to be active.
     * The weights conflict option also needs a weights transfer mode of READ_ONLY or
     * READ_AND_WRITE. The three trainings options and the DB cache time span need the same from
     * the trainings transfer mode. Example: active with trainings mode READ_ONLY enables those
     * four; any other trainings mode disables them.
     */
    private void updateEnableState() {
        final GoogleFitPrefsActivity act = getGoogleFitPrefsActivity();
        if (act != null && !act.isFinishing()) {
            final CcnfPreferences prefs = act.getAppContext().getPreferences();
            final GoogleFitConfig gFitConf = prefs.getGoogleFitConfig(act);
            final boolean connectionActive = gFitConf.isActive();

            final Preference minSyncDatePref = this.findPreference("googleFitMinSyncDate");
            if (minSyncDatePref != null) {
                final Date minSyncDate = gFitConf.getMinSyncDate();
                if (minSyncDate == null) {
                    // No minimum date yet yields an empty summary; otherwise the date is shown in
                    // the device's long date format.
                    minSyncDatePref.setSummary("");
                } else {
                    minSyncDatePref.setSummary(DateFormat.getLongDateFormat(act).format(minSyncDate));
                }
                minSyncDatePref.setEnabled(connectionActive);
            }
            final Preference syncPref = this.findPreference("googleFitSync");
            if (syncPref != null) {
                syncPref.setEnabled(connectionActive);
            }
            final Preference weightsTransferModePref = this.findPreference("googleFitWeightsTransferMode");
            if (weightsTransferModePref != null) {
                // The summary shows the string resource of the current weights transfer mode.
                weightsTransferModePref.setSummary(gFitConf.getWeightsTransferMode().getStringResId());
                weightsTransferModePref.setEnabled(connectionActive);
            }
            final Preference weightsKeepForConflictsPref = this
                    .findPreference("googleFitWeightsKeepForConflicts");
            if (weightsKeepForConflictsPref != null) {
                final GoogleFitTransferMode transferMode = gFitConf.getWeightsTransferMode();
                // Allowed only when weights are read from Google Fit, that is in the READ_ONLY or
                // READ_AND_WRITE mode.
                weightsKeepForConflictsPref.setEnabled(connectionActive
                        && (GoogleFitTransferMode.READ_ONLY.equals(transferMode) || GoogleFitTransferMode.READ_AND_WRITE
                                .equals(transferMode)));
            }
            final Preference trainingsTransferModePref = this.findPreference("googleFitTrainingsTransferMode");
            if (trainingsTransferModePref != null) {
                trainingsTransferModePref.setSummary(gFitConf.getTrainingsTransferMode().getStringResId());
                trainingsTransferModePref.setEnabled(connectionActive);
            }
            final Preference trainingsInclBasicEneryPref = this
                    .findPreference("googleFitTrainingsInclBasicEnergyNeeds");
            if (trainingsInclBasicEneryPref != null) {
                final GoogleFitTransferMode transferMode = gFitConf.getTrainingsTransferMode();
                trainingsInclBasicEneryPref.setEnabled(connectionActive
                        && (GoogleFitTransferMode.READ_ONLY.equals(transferMode) || GoogleFitTransferMode.READ_AND_WRITE
                                .equals(transferMode)));
            }
            final Preference trainingsIgnoreWithoutEnergyPref = this
                    .findPreference("googleFitTrainingsIgnoreWithoutEnergy");
            if (trainingsIgnoreWithoutEnergyPref != null) {
                final GoogleFitTransferMode transferMode = gFitConf.getTrainingsTransferMode();
                trainingsIgnoreWithoutEnergyPref.setEnabled(connectionActive
                        && (GoogleFitTransferMode.READ_ONLY.equals(transferMode) || GoogleFitTransferMode.READ_AND_WRITE
                                .equals(transferMode)));
            }
            final Preference considerBasicEnergyNeedsPref = this
                    .findPreference("googleFitTrainingsConsiderBasicEnergyNeeds4Trainings");
            if (considerBasicEnergyNeedsPref != null) {
                final GoogleFitTransferMode transferMode = gFitConf.getTrainingsTransferMode();
                considerBasicEnergyNeedsPref.setEnabled(connectionActive
                        && (GoogleFitTransferMode.READ_ONLY.equals(transferMode) || GoogleFitTransferMode.READ_AND_WRITE
                                .equals(transferMode)));
            }
            // The cache time span follows the trainings transfer mode, not the weights mode.
            final Preference dbCacheTimeSpanPref = this.findPreference("googleFitDbCacheTimeSpan");
            if (dbCacheTimeSpanPref != null) {
                final GoogleFitTransferMode transferMode = gFitConf.getTrainingsTransferMode();
                dbCacheTimeSpanPref.setEnabled(connectionActive
                        && (GoogleFitTransferMode.READ_ONLY.equals(transferMode) || GoogleFitTransferMode.READ_AND_WRITE
                                .equals(transferMode)));
            }
        }
    }

    /*

     * ######################################################################
     * PUBLIC METHODS
     * ######################################################################
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public void connectionFailed() {
        final Activity act = this.getActivity();
        if (act != null && !act.isFinishing()) {
            // Unchecks the active box so the screen no longer shows a connection, then refreshes
            // the enabled state. The cast assumes this key belongs to a CheckBoxPreference.
            final CheckBoxPreference activePref = (CheckBoxPreference) this.findPreference("googleFitActive");
            if (activePref != null) {
                activePref.setChecked(false);
            }
            this.updateEnableState();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void connectionSuccessful() {
        // On a successful connection, a missing minimum sync date is set to today with the time
        // removed, and an existing date is kept.
        final GoogleFitPrefsActivity act = this.getGoogleFitPrefsActivity();
        if (act != null && !act.isFinishing()) {
            final CcnfPreferences prefs = act.getAppContext().getPreferences();
            final GoogleFitConfig gFitConf = prefs.getGoogleFitConfig(act);
            final Date minSyncDate = gFitConf.getMinSyncDate();
            if (minSyncDate == null) {
                // if there is no min syncdate set, set min sync date to today
                prefs.setGoogleFitMinSyncDate(act, new DateNoTime().toDate());
            }
            // reset last weights sync date
            prefs.setGoogleFitLastWeightsSyncDate(act, null);
            // Runs after the preference writes so the summaries show the new minimum date.
            this.updateEnableState();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getPrefsXmlId() {
        // Preference layout that PrefsFragment loads for this screen.
        return R.xml.googlefit_prefs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle pSavedInstanceState) {
        // Listeners are attached after super.onCreate; any preference not found is skipped.
        super.onCreate(pSavedInstanceState);
        final GoogleFitPrefsActivity act = this.getGoogleFitPrefsActivity();
        if (act != null && !act.isFinishing()) {
            final Preference minSyncDatePref = this.findPreference("googleFitMinSyncDate");
            if (minSyncDatePref != null) {
                minSyncDatePref.setOnPreferenceClickListener(this::showMinSyncDateWarning);
            }
            final Preference syncPref = this.findPreference("googleFitSync");
            if (syncPref != null) {
                // The sync preference starts a server sync of trainings and the weight diary, with
                // no start or end date set. The click counts as handled even when the activity is
                // finishing.
                syncPref.setOnPreferenceClickListener((pref) -> {
                    if (act.isFinishing()) {
                        return true;
                    }
                    final ServerSyncConfig config = new ServerSyncConfig();
                    config.syncTrainings = true;
                    config.syncWeightDiary = true;
                    config.startDate = null;
                    config.endDate = null;
                    final IServerSyncCallback callback = (pResult) -> {
                        if (act.isFinishing()) {
                            return;
                        }
                        // The diet assistant success check runs only for SUCCESS or FAILURE; any
                        // other result skips it, as does a finishing activity.
                        if (ServerSyncResult.SUCCESS.equals(pResult)
                                || ServerSyncResult.FAILURE.equals(pResult)) {
                            DietAssiSuccessCheckerUtil.checkForDietAssiSuccess(act);
                        }
                    };
                    // The sync manager receives the application delegate from
                    // CalneNiaStaticApplication together with the activity, the app context, the
                    // callback and the config.
                    act.getAppContext().getServerSyncManager()
                            .performServerSync(CalneNiaStaticApplication.getInstance(act.getApplication(), act).getApplicationDelegate(), act, act.getAppContext(),
                                    callback, config);
                    return true;
                });
            }
            final Preference faqsPref = this.findPreference("googleFitFaqs");
            if (faqsPref != null) {
                // Uses the activity captured in onCreate, not one looked up at click time.
                faqsPref.setOnPreferenceClickListener((pref) -> this.openFaqLink(act, pref));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(final Menu pMenu, final MenuInflater pInflater) {
        // Inflates this screen's menu before the superclass handles the same menu.
        pInflater.inflate(R.menu.googlefit_prefs, pMenu);
        super.onCreateOptionsMenu(pMenu, pInflater);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem pItem) {
        // Handles only the mail button here and passes other items to the superclass; returns
        // false when the activity is missing or finishing.
        final PrefsActivity2 act = this.getPrefsActivity();
        if (act != null && !act.isFinishing()) {
            if (pItem.getItemId() == R.id.mailButton) {
                // Null stands in for the view argument, because the press comes from a menu item
                // rather than a drawer button.
                act.pressedNavDrawerMailButton(null);
                return true;
            }
            return super.onOptionsItemSelected(pItem);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepareOptionsMenu(final Menu pMenu) {
        super.onPrepareOptionsMenu(pMenu);
        final PrefsActivity2 act = this.getPrefsActivity();
        if (act != null && !act.isFinishing()) {
            final boolean isNavDrawerOpen = act.isNavDrawerOpen();
            final MenuItem syncItem = pMenu.findItem(R.id.syncButton);
            if (syncItem != null) {
                // The sync button is hidden on this screen because the sync preference replaces
                // it; the mail button shows only while the navigation drawer is closed.
                syncItem.setVisible(false);
            }
            final MenuItem mailItem = pMenu.findItem(R.id.mailButton);
            if (mailItem != null) {
                mailItem.setVisible(!isNavDrawerOpen);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        // Registers for preference changes and refreshes the enabled state, so changes made while
        // the fragment was stopped are reflected.
        super.onResume();
        final GoogleFitPrefsActivity act = this.getGoogleFitPrefsActivity();
        if (act != null) {
            act.getAppContext().getPreferences().registerOnSharedPreferenceChangeListener(act,
                    this);
            this.updateEnableState();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences pSharedPreferences, final String pKey) {
        // Dispatches on the changed key; keys not listed here are ignored.
        final GoogleFitPrefsActivity act = this.getGoogleFitPrefsActivity();
        if (act != null && !act.isFinishing()) {
            final CcnfPreferences prefs = act.getAppContext().getPreferences();
            if ("googleFitActive".equals(pKey)) {
                // A missing value is read as false, which takes the disconnect branch.
                final boolean newConnectionActiveValue = pSharedPreferences.getBoolean(pKey, false);
                if (newConnectionActiveValue) {
                    // Connecting is asynchronous; the enabled state is refreshed later by
                    // connectionSuccessful or connectionFailed.
                    GoogleFitManager.getInstance().connect(act, false, this);
                } else {
                    // Disconnect, then delete the Google Fit data stored locally, then refresh;
                    // the deletion itself finishes asynchronously.
                    GoogleFitManager.getInstance().disconnect(act);
                    this.deleteGoogleFitDataFromLocalDb();
                    this.updateEnableState();
                }
            } else if ("googleFitWeightsTransferMode".equals(pKey) || "googleFitMinSyncDate".equals(pKey)) {
                // reset last weights sync date
                prefs.setGoogleFitLastWeightsSyncDate(act, null);
                // These keys change which weights are fetched, so the last weights sync date is
                // cleared; the refresh shows the new summaries and enabled flags.
                this.updateEnableState();
            } else if ("googleFitWeightsKeepForConflicts".equals(pKey)) {
                // reset last weights sync date
                prefs.setGoogleFitLastWeightsSyncDate(act, null);
            } else if ("googleFitTrainingsTransferMode".equals(pKey)) {
                // The trainings transfer mode decides which trainings options are enabled, so a
                // refresh follows the cache clear.
                act.getAppContext().getDataAccess().clearTrainingsCache();
                this.updateEnableState();
            } else if ("googleFitTrainingsInclBasicEnergyNeeds".equals(pKey)
                    || "googleFitTrainingsIgnoreWithoutEnergy".equals(pKey)
                    || "googleFitTrainingsConsiderBasicEnergyNeeds4Trainings".equals(pKey)
                    || "googleFitDbCacheTimeSpan".equals(pKey)) {
                // These options affect only how trainings are computed or cached, so clearing the
                // trainings cache is enough.
                act.getAppContext().getDataAccess().clearTrainingsCache();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        final GoogleFitPrefsActivity act = this.getGoogleFitPrefsActivity();
        if (act != null) {
            // Unregisters before super.onStop, which balances the registration in onResume.
            act.getAppContext().getPreferences()
                    .unregisterOnSharedPreferenceChangeListener(act, this);
        }
        super.onStop();
    }

}
