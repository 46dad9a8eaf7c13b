/*
 * Downloads the body weight diary from Google Fit and clears the trainings cache, as set by Shared
 * Preferences and the ServerSyncConfig flags, optionally chained after another sync manager.
 * performServerSync runs the delegate first and only on its SUCCESS moves on to the inherited
 * sync, which ends in launchServerSync here. launchServerSync reads the Google Fit settings, shows
 * a progress dialog for an AbstractCalneNiaActivity, gets internal database access, then starts
 * the download or skips it, and every path ends by dismissing the dialog, clearing state and
 * reporting SUCCESS, FAILURE or CANCELLED to the callback. clear and isBusy cover the delegate as
 * well as this manager's own state.
 */
package org.calnenia.ccnf.common.gui.util.serversync;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import java.util.Date;
import java.util.List;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.context.IApplicationDelegate;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.LocalDbNotAvailableError;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.context.ICcnfApplicationDelegate;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.prefs.GoogleFitConfig;
import org.calnenia.ccnf.common.io.prefs.GoogleFitTransferMode;

/**
 * Spezifische Implementierung des Synchronisationsablaufs mit Google Fit.
 */
public class GoogleFitServerSyncManager extends AbstractServerSyncManager {

    /**
     * Optional manager whose sync runs before this one; when null, sync, relaunch, clear and busy
     * checks act on this manager alone.
     */
    private final IServerSyncManager delegateServerSyncManager;

    /**
     * Konstruktor ohne Delegat Instanz.
     */
    public GoogleFitServerSyncManager() {
        this.delegateServerSyncManager = null;
    }

    /**
     * Konstruktor mit Delegat Instanz.
     *
     * @param delegateServerSyncManager delegate manager
     */
    public GoogleFitServerSyncManager(final IServerSyncManager delegateServerSyncManager) {
        this.delegateServerSyncManager = delegateServerSyncManager;
    }

    /**
     * Führe einen Callback aus, dass der Sync Erfolgreich abgeschlossen wurde.
     *
     * @param callback callback für das Ergebnis
     */
    private void finishWithSuccess(final IServerSyncCallback callback) {
        // State is reset before the callback runs, so the callback already sees this manager and
        // any delegate as cleared.
        clear();
        if (callback != null) {
            callback.serverSyncFinished(ServerSyncResult.SUCCESS);
        }
    }

    /**
     * Führe einen Callback aus, dass der Sync mit einem Ergebnis abgeschlossen wurde.
     *
     * @param callback callback für das Ergebnis
     * @param result   ergebnis der Synchronisation
     */
    private void finishWithResult(final IServerSyncCallback callback, final ServerSyncResult result) {
        // Used for a delegate result other than SUCCESS, so the caller receives the delegate's own
        // CANCELLED or FAILURE unchanged.
        clear();
        if (callback != null) {
            callback.serverSyncFinished(result);
        }
    }

    /**
     * Callback für das Ergebnis des Delegat Sync, damit danach der eigene Sync gestartet werden
     * kann.
     *
     * @param refApplicationDelegate application delegate
     * @param context                context
     * @param refAppContext          app context
     * @param refCallback            callback
     * @param refConfig              sync config
     * @param result                 sync ergebnis
     */
    private void onDelegateSyncFinished(final IApplicationDelegate refApplicationDelegate,
            final Context context, final ICcnfAppContext refAppContext,
            final IServerSyncCallback refCallback,
            final ServerSyncConfig refConfig, final ServerSyncResult result) {
        // Only a delegate SUCCESS leads into this manager's own sync, with the caller's original
        // callback, so the caller gets one final result for both stages; any other result ends the
        // chain without launching this sync.
        if (ServerSyncResult.SUCCESS.equals(result)) {
            super.performServerSync(refApplicationDelegate, context, refAppContext, refCallback, refConfig);
        } else {
            // Cancelled or Error --> finish on main thread
            new Handler(Looper.getMainLooper()).post(() -> finishWithResult(refCallback, result));
        }
    }

    /**
     * Gibt die Google Fit Einstellungen zurück, welche in den Shared Preferences hinterlegt sind.
     *
     * @param context the context used to get the Shared Preferences
     * @return die Google Fit Einstellung
     */
    private GoogleFitConfig getGoogleFitConfig(final Context context) {
        // Throws IllegalArgumentException for a null context before any preference is read.
        SharedPreferences sharedPrefs = getSharedPrefs(context);

        final boolean googleFitActive = sharedPrefs.getBoolean("googleFitActive", false);
        // The default -1 and any stored value of 0 or less both mean no minimum date, giving null.
        final long googleFitMinSyncDateInMillis = sharedPrefs.getLong("googleFitMinSyncDate", -1L);
        final Date googleFitMinSyncDate =
                (googleFitMinSyncDateInMillis <= 0L ? null : new Date(googleFitMinSyncDateInMillis));

        GoogleFitTransferMode weightsTransferMode;
        weightsTransferMode =
                GoogleFitTransferMode.getTransferModeForAbbreviation(sharedPrefs.getString("googleFitWeightsTransferMode", null));
        // A missing or unknown abbreviation gives null, which is turned into OFF so the checks in
        // launchServerSync never see null.
        if (weightsTransferMode == null) {
            weightsTransferMode = GoogleFitTransferMode.OFF;
        }
        // Missing boolean keys fall back to their defaults: true here and for both training energy
        // flags, false for considering basic energy needs.
        final boolean weightsKeepForConflicts = sharedPrefs.getBoolean("googleFitWeightsKeepForConflicts", true);

        GoogleFitTransferMode trainingsTransferMode;
        trainingsTransferMode =
                GoogleFitTransferMode.getTransferModeForAbbreviation(sharedPrefs.getString("googleFitTrainingsTransferMode", null));
        if (trainingsTransferMode == null) {
            trainingsTransferMode = GoogleFitTransferMode.OFF;
        }
        final boolean trainingsIncludeBasicEnergyNeeds = sharedPrefs.getBoolean("googleFitTrainingsInclBasicEnergyNeeds", true);
        final boolean trainingsIgnoreWithoutEE = sharedPrefs.getBoolean("googleFitTrainingsIgnoreWithoutEnergy", true);
        final boolean trainingsConsiderBasicEnergyNeeds4Trainings =
                sharedPrefs.getBoolean("googleFitTrainingsConsiderBasicEnergyNeeds4Trainings", false);

        // Same rule as the minimum sync date: a value of 0 or less becomes null.
        final long lastWeightsSyncDateInMillis = sharedPrefs.getLong("googleFitLastWeightsSyncDate", -1L);
        final Date lastWeightsSyncDate =
                (lastWeightsSyncDateInMillis <= 0L ? null : new Date(lastWeightsSyncDateInMillis));

        final String cacheTimeSpanStr = sharedPrefs.getString("googleFitDbCacheTimeSpan", null);
        // Default of 15 * 60 * 1000 = 900000, in milliseconds. A stored string replaces it only if
        // it parses as a positive long: "60000" gives 60000, while "0", "-5" or "abc" keep 900000.
        long cacheTimeSpan = 15L * 60L * 1000L;
        if (!Util.isNullOrTrimEmpty(cacheTimeSpanStr)) {
            try {
                long parsedTimeSpan = Long.parseLong(cacheTimeSpanStr);
                if (parsedTimeSpan > 0L) {
                    cacheTimeSpan = parsedTimeSpan;
                }
            } catch (NumberFormatException e) {
                // NOOP
            }
        }


        // Arguments are positional, so their order must match the GoogleFitConfig constructor.
        return new GoogleFitConfig(googleFitActive, googleFitMinSyncDate,
                weightsTransferMode, weightsKeepForConflicts,
                trainingsTransferMode, trainingsIncludeBasicEnergyNeeds,
                trainingsIgnoreWithoutEE, trainingsConsiderBasicEnergyNeeds4Trainings,
                lastWeightsSyncDate, cacheTimeSpan);
    }

    /**
     * Gibt die Shared Prefs basiert auf dem aktuellen Kontext zurück.
     *
     * @param refContext context für die Shared Preferences
     * @return shared preferences instance
     * @throws IllegalArgumentException falls der Kontext {@code null} ist
     */
    private SharedPreferences getSharedPrefs(final Context refContext) {
        // Fails fast instead of letting the preference lookup run with a null context.
        if (refContext == null) {
            throw new IllegalArgumentException("context was null");
        }

        return PreferenceManager.getDefaultSharedPreferences(refContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // The delegate is cleared first, then this manager's inherited state.
        if (this.delegateServerSyncManager != null) {
            this.delegateServerSyncManager.clear();
        }

        super.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBusy(final Context context) {
        // Busy while either this manager or the delegate reports busy, so a chained sync counts as
        // one running operation.
        return super.isBusy(context) ||
                ((this.delegateServerSyncManager != null) && this.delegateServerSyncManager.isBusy(context));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void launchServerSync(final IApplicationDelegate refApplicationDelegate,
            final Context context,
            final ICcnfAppContext refAppContext, final IServerSyncCallback refCallback,
            final ServerSyncConfig refConfig) {
        // Settings are read again on each launch, so preference changes take effect from the next
        // sync on.
        final GoogleFitConfig refGoogleFitConfig = getGoogleFitConfig(context);
        // With Google Fit inactive, SUCCESS is reported on the main thread with no dialog,
        // database access or download.
        if (!refGoogleFitConfig.isActive()) {
            new Handler(Looper.getMainLooper()).post(() -> finishWithSuccess(refCallback));
            return;
        }

        // Only an AbstractCalneNiaActivity context gets the progress dialog, the isFinishing
        // cancellation checks and error display. Any other context skips all three.
        AbstractCalneNiaActivity<?> refActivity =
                ((context instanceof AbstractCalneNiaActivity<?>) ? (AbstractCalneNiaActivity<?>) context : null);
        // refActivity may be null here and is passed on as it is.
        final DialogInterface pd = displayProgressDialog(refActivity, refConfig);

        ICcnfDataAccess dataAccess = refAppContext.getDataAccess();

        // step 1: get internal DB access, then:
        dataAccess.getInternalDatabaseAccess(refActivity, new IDataAccessCallback<ICcnfDatabase>() {

            private void failWithLocalDbNotAvailable() {
                onFailure(new LocalDbNotAvailableError());
            }

            // With false, onSuccess makes no UI-thread assumption: each of its endings is posted
            // to the main looper.
            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onSuccess(final ICcnfDatabase refResult) {
                // A missing database becomes a LocalDbNotAvailableError through onFailure, which
                // dismisses the dialog and reports FAILURE.
                if (refResult == null) {
                    // no local database available
                    new Handler(Looper.getMainLooper()).post(this::failWithLocalDbNotAvailable);
                    return;
                }

                // A finishing activity counts as a user cancellation, ending with CANCELLED before
                // any download starts.
                if ((refActivity != null) && refActivity.isFinishing()) {
                    // handle cancellation by user now
                    new Handler(Looper.getMainLooper()).post(this::onCancelled);
                    return;
                }

                // step 2: download everything that is configured
                final IDataAccessCallback<List<BodyWeight>> downloadListener =
                        new IDataAccessCallback<List<BodyWeight>>() {

                            // Runs on the main thread through the post at the end of onSuccess,
                            // with the same dialog and callback this listener captured.
                            private void finishSync(final DialogInterface pd, final IServerSyncCallback refCallback) {
                                dismissDialog(pd);
                                clear();
                                if (refCallback != null) {
                                    refCallback.serverSyncFinished(ServerSyncResult.SUCCESS);
                                }
                            }

                            @Override
                            public boolean callOnSuccessFromUiThread() {
                                return false;
                            }

                            @Override
                            public void onSuccess(final List<BodyWeight> refResult) {
                                // Checked again after the download, since the activity may have
                                // begun finishing while it ran.
                                if ((refActivity != null) && refActivity.isFinishing()) {
                                    // handle cancellation by user now
                                    new Handler(Looper.getMainLooper()).post(this::onCancelled);
                                    return;
                                }

                                // Widgets are refreshed only when a weight list actually came
                                // back; the skipped-download path passes null and so refreshes
                                // nothing.
                                if ((refActivity != null) && (refResult != null)) {
                                    // ensure widget is updated
                                    ((ICcnfApplicationDelegate) CalneNiaStaticApplication.getInstance(
                                            refActivity.getApplication(), refActivity)
                                            .getApplicationDelegate()).updateWidgets();
                                }

                                // Trainings are not downloaded here; their cache is cleared only
                                // when the sync config asks for trainings and the mode reads from
                                // Google Fit (READ_ONLY or READ_AND_WRITE), and any other mode
                                // leaves it.
                                if (refConfig.syncTrainings &&
                                        (GoogleFitTransferMode.READ_ONLY.equals(refGoogleFitConfig.getTrainingsTransferMode())
                                                || GoogleFitTransferMode.READ_AND_WRITE.equals(refGoogleFitConfig.getTrainingsTransferMode()))) {
                                    // trainings are synced, so clear the training cache now
                                    dataAccess.clearTrainingsCache();
                                }

                                // continue on UI thread
                                new Handler(Looper.getMainLooper())
                                        .post(() -> finishSync(pd, refCallback));
                            }

                            @Override
                            public void onFailure(final IDataAccessError error) {
                                // Same ending as the outer onFailure, but for a failed weight
                                // download.
                                dismissDialog(pd);
                                clear();
                                if (refActivity != null) {
                                    refActivity.handleDataAccessError(error,
                                            refAppContext.getSupportConfig());
                                }
                                if (refCallback != null) {
                                    refCallback.serverSyncFinished(ServerSyncResult.FAILURE);
                                }
                            }

                            @Override
                            public void onCancelled() {
                                // Reached from the isFinishing check above or from a download that
                                // reports cancellation.
                                dismissDialog(pd);
                                clear();
                                if (refCallback != null) {
                                    refCallback.serverSyncFinished(ServerSyncResult.CANCELLED);
                                }
                            }
                        };

                // Downloading needs both the weight diary flag and a reading mode. For example,
                // syncWeightDiary true with mode OFF skips the download, and onSuccess(null) is
                // called directly so the trainings cache step and the final SUCCESS still happen.
                if (refConfig.syncWeightDiary &&
                        (GoogleFitTransferMode.READ_ONLY.equals(refGoogleFitConfig.getWeightsTransferMode())
                                || GoogleFitTransferMode.READ_AND_WRITE.equals(refGoogleFitConfig.getWeightsTransferMode()))) {
                    // start async download
                    dataAccess.downloadWeightDiary(context, refAppContext, downloadListener,
                            true, null);
                } else {
                    // resume with "success" (actually not) finished downloading
                    downloadListener.onSuccess(null);
                }
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                // Dialog and state are cleaned up before the error is shown, and the error is
                // shown only when there is an activity to show it.
                dismissDialog(pd);
                clear();
                if (refActivity != null) {
                    refActivity.handleDataAccessError(error, refAppContext.getSupportConfig());
                }
                if (refCallback != null) {
                    refCallback.serverSyncFinished(ServerSyncResult.FAILURE);
                }
            }

            @Override
            public void onCancelled() {
                // Ends with CANCELLED after the same cleanup as a failure.
                dismissDialog(pd);
                clear();
                if (refCallback != null) {
                    refCallback.serverSyncFinished(ServerSyncResult.CANCELLED);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean performServerSync(final IApplicationDelegate refApplicationDelegate,
            final Context context,
            final ICcnfAppContext refAppContext,
            final IServerSyncCallback refCallback,
            final ServerSyncConfig refConfig) {
        // try to use delegate first, if one is defined
        if (this.delegateServerSyncManager == null) {
            // With no delegate, the inherited sync starts at once with the caller's callback.
            return super.performServerSync(refApplicationDelegate, context, refAppContext,
                    refCallback, refConfig);
        }

        // The delegate gets a wrapping callback that hands its result to onDelegateSyncFinished.
        // If the delegate returns true, this manager's sync waits for that result; if false, the
        // || starts this manager's own sync immediately with the caller's callback. With
        // DummyServerSyncManager as delegate, true is returned and its posted SUCCESS then starts
        // the own sync.
        return this.delegateServerSyncManager.performServerSync(refApplicationDelegate, context, refAppContext,
                result -> onDelegateSyncFinished(refApplicationDelegate, context, refAppContext,
                        refCallback, refConfig, result), refConfig)
                || super.performServerSync(refApplicationDelegate, context, refAppContext,
                refCallback, refConfig);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean relaunchServerSyncFor(final Context context) {
        // try to launch delegate first, if one is defined
        if (this.delegateServerSyncManager == null) {
            // No delegate, so only the inherited relaunch is tried.
            return super.relaunchServerSyncFor(context);
        }

        // Own relaunch is tried only when the delegate had nothing to relaunch; true from either
        // means a sync was relaunched.
        return this.delegateServerSyncManager.relaunchServerSyncFor(context)
                || super.relaunchServerSyncFor(context);
    }

}
