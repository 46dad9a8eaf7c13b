/*
 * Merges the body-weight diary from a delegate source with weight entries read from Google Fit,
 * writes the Fit entries into the local database and passes the merged list to a wrapped callback.
 * onSuccess first checks the Fit config and the network, and returns the delegate list unchanged
 * when reading from Fit is off or the device is offline. Otherwise it connects to Fit if needed
 * and schedules a read from the minimum sync date to now. It then keeps one entry per day, loads
 * the local entries for those days, resolves conflicts, deletes and reinserts local rows, and
 * reports the merged list. Every path that reports a result first stores it in
 * dataAccess.weightDiaryCache and resets weightDiaryCacheHitCounter to zero, while failures and
 * cancellations at each stage go to the wrapped callback unchanged.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.fitness.result.DataReadResponse;
import com.nispok.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.SnackbarDisplayPriority;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.net.NetworkUtil;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.fitness.googlefit.GoogleFitManager;
import org.calnenia.ccnf.common.fitness.googlefit.GoogleFitConnectionListener;
import org.calnenia.ccnf.common.fitness.googlefit.GoogleFitDataConverter;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.GoogleFitConfig;
import org.calnenia.ccnf.common.io.prefs.GoogleFitTransferMode;

/**
 * Sits between a delegate weight download and the final callback: it receives the delegate's list
 * and decides whether, and how, to blend Google Fit data into it before forwarding.
 */
class WeightDownloadCallback implements IDataAccessCallback<List<BodyWeight>> {

    /**
     * Shared owner of the weight diary cache and its hit counter, the task scheduler and the local
     * database access used at each stage below.
     */
    final GoogleFitDataAccess dataAccess;

    final Context context;

    /**
     * Raw-typed final receiver; every success, failure and cancellation in this class ends here.
     */
    final IDataAccessCallback callback;

    final CcnfPreferences prefs;

    final AbstractCalneNiaActivity activity;

    /**
     * Only chooses the snackbar priority of the Fit read task.
     */
    final boolean enableSnackbar;

    WeightDownloadCallback(GoogleFitDataAccess dataAccess, Context context, IDataAccessCallback callback,
            CcnfPreferences prefs, AbstractCalneNiaActivity activity, boolean enableSnackbar) {
        this.dataAccess = dataAccess;
        this.context = context;
        this.callback = callback;
        this.prefs = prefs;
        this.activity = activity;
        this.enableSnackbar = enableSnackbar;
    }

    /**
     * By the convention used below, true asks for onSuccess on the UI thread, where the Fit
     * connect call with the activity is made.
     */
    @Override
    public boolean callOnSuccessFromUiThread() {
        return true;
    }

    @Override
    public void onCancelled() {
        callback.onCancelled();
    }

    @Override
    public void onFailure(IDataAccessError error) {
        callback.onFailure(error);
    }

    @Override
    public void onSuccess(List<BodyWeight> delegateWeights) {
        // Read on every call, so config changes take effect on the next download.
        final GoogleFitConfig config = this.dataAccess.getConfig(this.context);
        // OFF and WRITE_ONLY both mean nothing is read from Fit, so the delegate list is cached
        // and forwarded as the result.
        if (!config.isActive() || GoogleFitTransferMode.OFF.equals(config.getWeightsTransferMode())
                || GoogleFitTransferMode.WRITE_ONLY.equals(config.getWeightsTransferMode())) {
            this.dataAccess.weightDiaryCache.set(delegateWeights);
            dataAccess.weightDiaryCacheHitCounter = 0;
            this.callback.onSuccess(delegateWeights);
            return;
        }

        // isOnline returns a Boolean; a null answer is treated like false by the
        // Boolean.TRUE.equals test.
        Boolean online = NetworkUtil.getInstance().isOnline(context);
        if (!Boolean.TRUE.equals(online)) {
            this.dataAccess.weightDiaryCache.set(delegateWeights);
            dataAccess.weightDiaryCacheHitCounter = 0;
            this.callback.onSuccess(delegateWeights);
            return;
        }

        // Each of the two listener methods ends by reporting a result or handing off to a callback
        // chain that does.
        final GoogleFitConnectionListener connectionListener = new GoogleFitConnectionListener() {

            @Override
            public void connectionFailed() {
                dataAccess.weightDiaryCache.set(delegateWeights);
                dataAccess.weightDiaryCacheHitCounter = 0;
                // The listener may run off the main thread; when the wrapped callback wants the UI
                // thread and this is not it, the call is posted to the main looper instead of made
                // directly.
                if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(delegateWeights));
                } else {
                    callback.onSuccess(delegateWeights);
                }
            }

            @Override
            public void connectionSuccessful() {
                Date minSyncDate = config.getMinSyncDate();
                // Without a stored start, the value from DateNoTime with no arguments becomes the
                // start and is saved, so later syncs reuse that same start.
                if (minSyncDate == null) {
                    minSyncDate = new DateNoTime().toDate();
                    prefs.setGoogleFitMinSyncDate(context, minSyncDate);
                }
                final Date startDate = minSyncDate;
                // Captured once so the Fit query and the last-sync record for an empty result use
                // the same end time.
                final Date endDate = new Date();

                // Receives the converted Fit list; returning false allows it to run on a
                // background thread.
                IDataAccessCallback<List<BodyWeight>> intCallback = new IDataAccessCallback<List<BodyWeight>>() {

                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return false;
                    }

                    @Override
                    public void onCancelled() {
                        callback.onCancelled();
                    }

                    @Override
                    public void onFailure(IDataAccessError error) {
                        callback.onFailure(error);
                    }

                    @Override
                    public void onSuccess(List<BodyWeight> fitWeightList) {
                        // A null list is logged as 0 entries.
                        Log.i(GoogleFitDataAccess.TAG, "Downloaded " + (fitWeightList == null ? "0" : fitWeightList.size()) + " user weight entries.");
                        if (fitWeightList != null && !fitWeightList.isEmpty()) {
                            final List<BodyWeight> normFitWeightList = removeDuplicatesAndNorm(fitWeightList);

                            // The days covered by Fit; used both to limit the local query and
                            // later to decide which delegate entries Fit has already replaced.
                            Set<DateNoTime> dates = new HashSet<>(normFitWeightList.size());
                            for (BodyWeight weight : normFitWeightList) {
                                dates.add(weight.getDate());
                            }

                            IDataAccessCallback<Map<DateNoTime, BodyWeight>> weightFetchCallback = new IDataAccessCallback<Map<DateNoTime, BodyWeight>>() {

                                @Override
                                public boolean callOnSuccessFromUiThread() {
                                    return false;
                                }

                                // Days whose local entry was kept over the Fit entry.
                                final Set<DateNoTime> keptDates = new HashSet<>();

                                // Runs only after the local writes, or when none were needed. It
                                // records the sync time and reports the Fit entries followed by
                                // the delegate weights, one entry per day. The list from
                                // removeDuplicatesAndNorm is changed in place.
                                void dbChangesDone() {
                                    // Uses the time of completion rather than endDate, unlike the
                                    // empty-result path further down.
                                    prefs.setGoogleFitLastWeightsSyncDate(context, new Date());
                                    if (delegateWeights != null) {
                                        // Example: Fit has days A and B, the local entry for A was
                                        // kept, and the delegate has A, B and C. C is appended,
                                        // A's Fit entry is swapped for the delegate's A, and the
                                        // delegate's B is dropped in favour of Fit's B.
                                        for (BodyWeight weight : delegateWeights) {
                                            if (!dates.contains(weight.getDate())) {
                                                normFitWeightList.add(weight);
                                            } else if (keptDates.contains(weight.getDate())) {
                                                // The scan does not stop at the first match; every
                                                // position holding that day is overwritten with the
                                                // delegate entry.
                                                for (int i = 0; i < normFitWeightList.size(); i++) {
                                                    if (normFitWeightList.get(i).getDate().equals(weight.getDate())) {
                                                        normFitWeightList.set(i, weight);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    dataAccess.weightDiaryCache.set(normFitWeightList);
                                    dataAccess.weightDiaryCacheHitCounter = 0;
                                    // Same main-looper handoff as in connectionFailed, so the
                                    // result reaches the wrapped callback on the thread it asks
                                    // for.
                                    if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                                        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(normFitWeightList));
                                    } else {
                                        callback.onSuccess(normFitWeightList);
                                    }
                                }

                                @Override
                                public void onCancelled() {
                                    callback.onCancelled();
                                }

                                @Override
                                public void onFailure(IDataAccessError error) {
                                    callback.onFailure(error);
                                }

                                @Override
                                public void onSuccess(Map<DateNoTime, BodyWeight> databaseWeights) {
                                    // When true, a local entry that did not come from Fit wins
                                    // over the Fit entry for the same day.
                                    boolean keepAppWeightsOnConflict = config.isKeepAppWeightsOnConflict();

                                    final List<BodyWeight> insertsAndUpdates = new ArrayList<>();
                                    final List<BodyWeight> deletes = new ArrayList<>();
                                    // With no local map, every Fit entry is inserted and nothing
                                    // is deleted.
                                    if (databaseWeights == null) {
                                        insertsAndUpdates.addAll(normFitWeightList);
                                    } else {
                                        for (BodyWeight fitWeight : normFitWeightList) {
                                            // Matched by day, the same key used to build the dates
                                            // set for the local query.
                                            BodyWeight dbWeight = databaseWeights.get(fitWeight.getDate());
                                            if (dbWeight == null) {
                                                insertsAndUpdates.add(fitWeight);
                                            } else {
                                                SecondaryServerStatus st = dbWeight.getSecondaryServerStatus();
                                                // A local entry whose status is neither
                                                // GOOGLE_FIT_SYNCED nor GOOGLE_FIT_SYNC_OPEN is
                                                // treated as app-made; its day is recorded and
                                                // nothing is written for it, so the local row stays
                                                // as it is.
                                                if (keepAppWeightsOnConflict && !SecondaryServerStatus.GOOGLE_FIT_SYNCED.equals(st)
                                                        && !SecondaryServerStatus.GOOGLE_FIT_SYNC_OPEN.equals(st)) {
                                                    keptDates.add(fitWeight.getDate());
                                                    continue;
                                                }
                                                // From here the Fit entry wins, but each field that
                                                // is zero or negative in Fit is filled from the
                                                // local entry. Example: Fit gives 72.5 kg with body
                                                // fat 0 and the local row has body fat 18, so the
                                                // stored entry is 72.5 kg with 18 % body fat.
                                                if (fitWeight.getWeightKg() <= 0) {
                                                    fitWeight.setWeightKg(dbWeight.getWeightKg());
                                                }
                                                if (fitWeight.getBodyFatPercentage() <= 0) {
                                                    fitWeight.setBodyFatPercentage(dbWeight.getBodyFatPercentage());
                                                }
                                                if (fitWeight.getMusclePercentage() <= 0) {
                                                    fitWeight.setMusclePercentage(dbWeight.getMusclePercentage());
                                                }
                                                if (fitWeight.getWaterPercentage() <= 0) {
                                                    fitWeight.setWaterPercentage(dbWeight.getWaterPercentage());
                                                }
                                                if (fitWeight.getHipCm() <= 0) {
                                                    fitWeight.setHipCm(dbWeight.getHipCm());
                                                }
                                                if (fitWeight.getWaistCm() <= 0) {
                                                    fitWeight.setWaistCm(dbWeight.getWaistCm());
                                                }
                                                if (fitWeight.getChestCm() <= 0) {
                                                    fitWeight.setChestCm(dbWeight.getChestCm());
                                                }
                                                if (fitWeight.getUnderbustCm() <= 0) {
                                                    fitWeight.setUnderbustCm(dbWeight.getUnderbustCm());
                                                }
                                                if (fitWeight.getUpperArmCm() <= 0) {
                                                    fitWeight.setUpperArmCm(dbWeight.getUpperArmCm());
                                                }
                                                if (fitWeight.getThighCm() <= 0) {
                                                    fitWeight.setThighCm(dbWeight.getThighCm());
                                                }
                                                if (fitWeight.getKneeCm() <= 0) {
                                                    fitWeight.setKneeCm(dbWeight.getKneeCm());
                                                }
                                                if (fitWeight.getCalfCm() <= 0) {
                                                    fitWeight.setCalfCm(dbWeight.getCalfCm());
                                                }
                                                // An empty or null Fit comment is likewise replaced
                                                // by the local comment.
                                                if (Util.isNullOrEmpty(fitWeight.getComment())) {
                                                    fitWeight.setComment(dbWeight.getComment());
                                                }
                                                // A replaced day becomes a delete of the local row
                                                // plus an insert of the merged Fit entry.
                                                insertsAndUpdates.add(fitWeight);
                                                deletes.add(dbWeight);
                                            }
                                        }
                                    }
                                    // Both lists are empty when every Fit day was kept locally, so
                                    // the database is not touched and the merge runs straight
                                    // away.
                                    if (insertsAndUpdates.isEmpty() && deletes.isEmpty()) {
                                        dbChangesDone();
                                    } else {
                                        // Its success parameter is ignored; it only moves the flow
                                        // on to dbChangesDone.
                                        IDataAccessCallback intCallback = new IDataAccessCallback() {

                                            @Override
                                            public boolean callOnSuccessFromUiThread() {
                                                return false;
                                            }

                                            @Override
                                            public void onCancelled() {
                                                callback.onCancelled();
                                            }

                                            @Override
                                            public void onFailure(IDataAccessError error) {
                                                callback.onFailure(error);
                                            }

                                            @Override
                                            public void onSuccess(Object param) {
                                                dbChangesDone();
                                            }
                                        };
                                        // The local entries go first, since a day holds one weight.
                                        dataAccess.localDbAccess.getInternalDatabaseAccess(activity,
                                                                                                         new IDataAccessCallback<ICcnfDatabase>() {

                                                                                                             @Override
                                                                                                             public boolean callOnSuccessFromUiThread() {
                                                                                                                 return false;
                                                                                                             }

                                                                                                             @Override
                                                                                                             public void onCancelled() {
                                                                                                                 callback.onCancelled();
                                                                                                             }

                                                                                                             @Override
                                                                                                             public void onFailure(IDataAccessError error) {
                                                                                                                 callback.onFailure(error);
                                                                                                             }

                                                                                                             @Override
                                                                                                             public void onSuccess(ICcnfDatabase data) {
                                                                                                                 // All deletes for the batch run before any insert.
                                                                                                                 for (BodyWeight weight : deletes) {
                                                                                                                     data.deleteWeight(weight);
                                                                                                                 }
                                                                                                                 for (BodyWeight weight : insertsAndUpdates) {
                                                                                                                     data.insertWeight(weight);
                                                                                                                 }
                                                                                                                 // Cleared once, after the whole batch, not after
                                                                                                                 // each row.
                                                                                                                 dataAccess.localDbAccess.clearBodyWeightCache();
                                                                                                                 // null is passed because the receiving callback
                                                                                                                 // ignores its argument.
                                                                                                                 intCallback.onSuccess(null);
                                                                                                             }
                                                                                                         });
                                    }
                                }
                            };
                            // Only the days returned by Fit are looked up locally; the result
                            // arrives in weightFetchCallback.
                            dataAccess.localDbAccess.getWeightsByDates(activity, weightFetchCallback, dates, false);
                        } else {
                            // The future-start branch below passes a null list, and in that case
                            // the last sync date stays unchanged; an empty list still records
                            // endDate.
                            if (fitWeightList != null) {
                                // Google Fit query was executed successfully
                                prefs.setGoogleFitLastWeightsSyncDate(context, endDate);
                            }
                            dataAccess.weightDiaryCache.set(delegateWeights);
                            dataAccess.weightDiaryCacheHitCounter = 0;
                            if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(delegateWeights));
                            } else {
                                callback.onSuccess(delegateWeights);
                            }
                        }
                    }

                    // Keeps one Fit entry per calendar day, the first one seen (the converter
                    // already gives each day's latest reading). Without duplicates the given list
                    // itself is returned, not a copy.
                    private List<BodyWeight> removeDuplicatesAndNorm(List<BodyWeight> fitWeightList) {
                        // Set only when two entries share a key, so the list is copied only when a
                        // duplicate exists.
                        boolean doCombine = false;
                        Map<Long, BodyWeight> combinedWeights = new HashMap<>(fitWeightList.size());
                        for (BodyWeight weight : fitWeightList) {
                            DateNoTime origDate = weight.getDate();
                            // The key is the millisecond value of the entry's day date.
                            long key = origDate.getTime();
                            BodyWeight existingWeight = combinedWeights.get(key);
                            if (existingWeight == null) {
                                combinedWeights.put(key, weight);
                            } else {
                                doCombine = true;
                                // On a duplicate, the later date replaces the stored entry;
                                // otherwise the earlier one stays.
                                if (origDate.after(existingWeight.getDate())) {
                                    combinedWeights.put(key, weight);
                                }
                            }
                        }
                        if (doCombine) {
                            // The copy takes the HashMap's iteration order, so Fit's original
                            // order is not kept when duplicates were removed.
                            fitWeightList = new ArrayList<>(combinedWeights.size());
                            fitWeightList.addAll(combinedWeights.values());
                        }
                        return fitWeightList;
                    }
                };
                // A stored start later than now skips the Fit read and goes straight to the
                // null-list branch, which returns the delegate list.
                if (endDate.before(minSyncDate)) {
                    intCallback.onSuccess(null);
                } else {
                    dataAccess.scheduler.add(new AbstractGoogleFitReadTask<List<BodyWeight>, DataReadResponse>(activity, intCallback) {

                        @Override
                        public SnackbarDisplayPriority getSnackbarDisplayPriority() {
                            // With snackbars disabled, the task runs with priority NONE.
                            return enableSnackbar ? SnackbarDisplayPriority.READ_AND_WRITE_DB : SnackbarDisplayPriority.NONE;
                        }

                        @Override
                        protected List<BodyWeight> convertResultData(DataReadResponse dataReadResponse) {
                            // Conversion runs inside the task, so intCallback receives BodyWeight
                            // entries, not the raw response.
                            return GoogleFitDataConverter.toBodyWeights(dataReadResponse);
                        }

                        @Override
                        protected DataReadResponse fetchDataInternal(Snackbar snackbar) {
                            // Reads the whole span from the stored start to the end time captured
                            // above.
                            return GoogleFitManager.getInstance().readWeights(context, startDate, endDate);
                        }

                        @Override
                        public String getSingleInstanceKeyForScheduler() {
                            // Fixed, so every weight download scheduled from here uses the same
                            // key with the scheduler.
                            return "downloadWeightDiaryGoogleFit";
                        }
                    });
                }
            }
        };

        // When already connected, the success path runs at once on the current thread; otherwise
        // connect is called with the activity and the listener and the result arrives later
        // through the listener.
        if (GoogleFitManager.getInstance().isConnected()) {
            connectionListener.connectionSuccessful();
        } else {
            GoogleFitManager.getInstance().connect(activity, true, connectionListener);
        }
    }
}
