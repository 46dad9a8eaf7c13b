/*
 * Reads Google Fit calorie data after the segment read and writes both into the local trainings
 * database. onSuccess receives the converted segments keyed by open date and schedules a second
 * AbstractGoogleFitReadTask that reads calories for the same dates. That task's anonymous callback
 * stamps a cache timestamp per day, merges segments with calories, resolves sports, and inserts
 * new entries while updating matched local ones inside one exclusive transaction. It then appends
 * the new entries to the shared local list and delivers it. Every terminal handler in this chain
 * schedules a ReleaseSemaphoreTask on consumptionsTrainingsSemaphore before calling the sync
 * operation's callback.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.fitness.result.DataReadResponse;
import com.nispok.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.schedule.ReleaseSemaphoreTask;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.logic.googlefit.FitDataConverter;
import org.calnenia.ccnf.common.logic.googlefit.GoogleFitManager;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;

class SegmentReadCallback implements IDataAccessCallback<Map<Date, List<Training>>> {

    /**
     * Only link back to shared state: through localCallback it reaches the sync operation, config,
     * database and open dates, and localList is the list that is extended and delivered.
     */
    final ConnectionListener connectionListener;

    SegmentReadCallback(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    /**
     * False means the scheduler is not asked to move onSuccess to the UI thread, which is why the
     * final handler checks the current thread itself before calling the sync callback.
     */
    @Override
    public boolean callOnSuccessFromUiThread() {
        return false;
    }

    @Override
    public void onFailure(final IDataAccessError error) {
        // A failed segment read ends the whole sync with the error; unlike connectionFailed, no
        // local list is delivered.
        connectionListener.localCallback.loadStep.syncOperation.dataAccess.scheduler.add(new ReleaseSemaphoreTask(connectionListener.localCallback.loadStep.syncOperation.activity, connectionListener.localCallback.loadStep.syncOperation.dataAccess.consumptionsTrainingsSemaphore,
                new DefaultDataAccessCallbackWithoutErrorCheck<>()));
        connectionListener.localCallback.loadStep.syncOperation.callback.onFailure(error);
    }

    @Override
    public void onCancelled() {
        connectionListener.localCallback.loadStep.syncOperation.dataAccess.scheduler.add(new ReleaseSemaphoreTask(connectionListener.localCallback.loadStep.syncOperation.activity, connectionListener.localCallback.loadStep.syncOperation.dataAccess.consumptionsTrainingsSemaphore,
                new DefaultDataAccessCallbackWithoutErrorCheck<>()));
        connectionListener.localCallback.loadStep.syncOperation.callback.onCancelled();
    }

    @Override
    public void onSuccess(final Map<Date, List<Training>> segmentTrainings) {
        // This callback closes over segmentTrainings so the calorie result can be merged with it
        // once the second task finishes.
        IDataAccessCallback<Map<Date, List<Training>>> dataCallback = new IDataAccessCallback<Map<Date, List<Training>>>() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                connectionListener.localCallback.loadStep.syncOperation.dataAccess.scheduler.add(new ReleaseSemaphoreTask(connectionListener.localCallback.loadStep.syncOperation.activity, connectionListener.localCallback.loadStep.syncOperation.dataAccess.consumptionsTrainingsSemaphore,
                        new DefaultDataAccessCallbackWithoutErrorCheck<>()));
                connectionListener.localCallback.loadStep.syncOperation.callback.onFailure(error);
            }

            @Override
            public void onCancelled() {
                connectionListener.localCallback.loadStep.syncOperation.dataAccess.scheduler.add(new ReleaseSemaphoreTask(connectionListener.localCallback.loadStep.syncOperation.activity, connectionListener.localCallback.loadStep.syncOperation.dataAccess.consumptionsTrainingsSemaphore,
                        new DefaultDataAccessCallbackWithoutErrorCheck<>()));
                connectionListener.localCallback.loadStep.syncOperation.callback.onCancelled();
            }

            // Copies the calories of calorie entries onto segment entries with the same start time
            private List<Training> mergeSegmentsWithCalories(final Map<Date, List<Training>> segments, final Map<Date, List<Training>> calories, boolean ignoreWithoutEnergy) {
                // Keys are start times in milliseconds across all days; two segments with the same
                // start overwrite each other and only one is kept.
                Map<Long, Training> segmentIndex = new HashMap<>(segments.size());
                for (List<Training> list : segments.values()) {
                    for (Training training : list) {
                        segmentIndex.put(training.getDate().getTime(), training);
                    }
                }
                Map<Long, Training> caloryIndex = new HashMap<>(calories.size());
                for (List<Training> list : calories.values()) {
                    for (Training training : list) {
                        caloryIndex.put(training.getDate().getTime(), training);
                    }
                }
                // The capacity is only a hint; segments.size() counts days, not entries.
                List<Training> mergedResult = new ArrayList<>(segments.size());

                for (Long key : segmentIndex.keySet()) {
                    // Matched calorie entries are removed so that only unmatched ones are appended
                    // below. A match with kcal of zero or less is dropped entirely and the segment
                    // keeps its own value. Example: a segment at 10:00 with -1 kcal and a calorie
                    // entry at 10:00 with 250 become one entry at 10:00 with 250, while a calorie
                    // entry at 12:00 with no segment survives as its own entry.
                    Training calorieTraining = caloryIndex.remove(key);
                    if (calorieTraining != null) {
                        double individualKcal = calorieTraining.getIndividualKcal();
                        if (individualKcal > 0) {
                            Training segmentTraining = segmentIndex.get(key);
                            if (segmentTraining != null) {
                                segmentTraining.setIndividualKcal(individualKcal);
                            }
                        }
                    }
                }
                mergedResult.addAll(segmentIndex.values());
                mergedResult.addAll(caloryIndex.values());
                // Walking backwards means remove(i) shifts only elements already checked. Entries
                // with a negative sport id are always dropped; negative kcal drops an entry only
                // when ignoreWithoutEnergy is set.
                for (int i=mergedResult.size()-1; i>=0; i--) {
                    Training working = mergedResult.get(i);
                    if (working.getSportId() < 0) {
                        mergedResult.remove(i);
                    } else if (ignoreWithoutEnergy && (working.getIndividualKcal() < 0)) {
                        mergedResult.remove(i);
                    }
                }
                return mergedResult;
            }

            @Override
            public void onSuccess(final Map<Date, List<Training>> calorieTrainings) {
                Date today = DateUtil.removeTime(new Date());
                long now = System.currentTimeMillis();
                // past days are cached as of now, today's entry expires after the configured cache time
                for (Date date : segmentTrainings.keySet()) {
                    Date day = DateUtil.removeTime(date);
                    if (day.before(today)) {
                        connectionListener.localCallback.loadStep.syncOperation.dataAccess.consumptionTrainingTimestamps.put(day.getTime(), now);
                    } else {
                        // (24*60-6*60) is 1080 minutes; times 60*1000 that is 64,800,000 ms, or 18
                        // hours. Today's stamp is therefore now minus 18 hours plus
                        // getMaxDbCacheTimeToday() added as milliseconds.
                        connectionListener.localCallback.loadStep.syncOperation.dataAccess.consumptionTrainingTimestamps.put(day.getTime(), now-(24*60-6*60)*60*1000L+connectionListener.localCallback.config.getMaxDbCacheTimeToday());
                    }
                }
                // Calorie dates are stamped the same way; a day present in both maps gets the same
                // value twice because now is read once.
                for (Date date : calorieTrainings.keySet()) {
                    Date day = DateUtil.removeTime(date);
                    if (day.before(today)) {
                        connectionListener.localCallback.loadStep.syncOperation.dataAccess.consumptionTrainingTimestamps.put(day.getTime(), now);
                    } else {
                        connectionListener.localCallback.loadStep.syncOperation.dataAccess.consumptionTrainingTimestamps.put(day.getTime(), now-(24*60-6*60)*60*1000L+connectionListener.localCallback.config.getMaxDbCacheTimeToday());
                    }
                }

                // The merged list mixes all days; the day grouping of both maps is lost from here
                // on.
                final List<Training> merged = mergeSegmentsWithCalories(segmentTrainings, calorieTrainings, connectionListener.localCallback.config.isTrainingsIgnoreWithoutEnergy());

                // The cache avoids repeated getSport lookups for one id within this call. An id
                // that resolves to null is not cached, so it is queried again and its training
                // stays without a sport.
                Map<Long, Sport> sportCache = new HashMap<>();
                for (Training training : merged) {
                    if (training.getSport() == null) {
                        long sportId = training.getSportId();
                        Sport cached = sportCache.get(sportId);
                        if (cached == null) {
                            Sport sport = connectionListener.localCallback.db.getSport(sportId);
                            if (sport != null) {
                                sportCache.put(sportId, sport);
                                training.setSport(sport);
                            }
                        } else {
                            training.setSport(cached);
                        }
                    }
                }
                // Keyed by the full start Date, so merged entries with the same start collapse to
                // one; this map decides between insert and update.
                Map<Date, Training> nativeTrainings = new HashMap<>(merged.size());
                for (Training training : merged) {
                    nativeTrainings.put(training.getDate(), training);
                }
                sportCache.clear();
                List<Training> fitTrainings = new ArrayList<>();
                // Only Training elements of the raw local list are considered. A local training
                // whose date matches a Fit entry takes that entry's secondary server status and
                // source and is queued for update. Removing the Fit entry keeps it from also being
                // inserted as a duplicate.
                for (IIdProvider idProvider : (List<IIdProvider>)connectionListener.localList) {
                    if (idProvider instanceof Training) {
                        Training training = (Training)idProvider;
                        Training fitTraining = nativeTrainings.remove(training.getDate());
                        if (fitTraining != null) {
                            training.setSecondaryServerStatus(fitTraining.getSecondaryServerStatus());
                            training.setSecondaryServerSource(fitTraining.getSecondaryServerSource());
                            fitTrainings.add(training);
                        }
                    }
                }
                // merged is reused to hold only Fit entries with no local match; these are the
                // inserts.
                merged.clear();
                merged.addAll(nativeTrainings.values());
                nativeTrainings.clear();

                // The database is not touched when there is nothing to insert or update.
                if (!merged.isEmpty() || !fitTrainings.isEmpty()) {
                    // Only when beginExclusiveTransaction returns true does this code mark success
                    // and end the transaction. If an insert or update throws, finally ends it
                    // without the success mark.
                    boolean managingTransaction = connectionListener.localCallback.db.beginExclusiveTransaction(null);
                    try {
                        for (Training training : merged) {
                            connectionListener.localCallback.db.insertTraining(training);
                        }
                        for (Training training : fitTrainings) {
                            connectionListener.localCallback.db.updateTraining(training);
                        }
                        if (managingTransaction) {
                            connectionListener.localCallback.db.setExclusiveTransactionSuccess();
                        }
                    } finally {
                        if (managingTransaction) {
                            connectionListener.localCallback.db.endExclusiveTransaction();
                        }
                    }
                }
                // Only newly inserted entries are appended; updated ones are already in the list
                // as the local objects themselves.
                connectionListener.localList.addAll(merged);

                // As on every other terminal path, the release is scheduled before the sync
                // callback is notified.
                connectionListener.localCallback.loadStep.syncOperation.dataAccess.scheduler.add(new ReleaseSemaphoreTask(connectionListener.localCallback.loadStep.syncOperation.activity, connectionListener.localCallback.loadStep.syncOperation.dataAccess.consumptionsTrainingsSemaphore,
                        new DefaultDataAccessCallbackWithoutErrorCheck<>()));

                // Delivery mirrors connectionFailed: the call is posted to the main looper only if
                // the sync callback wants the UI thread and this is not the main thread. The
                // callback and list are captured in locals for the lambda.
                if (connectionListener.localCallback.loadStep.syncOperation.callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    IDataAccessCallback callback = connectionListener.localCallback.loadStep.syncOperation.callback;
                    List list = connectionListener.localList;
                    handler.post(() -> {
                        callback.onSuccess(list);
                    });
                } else {
                    connectionListener.localCallback.loadStep.syncOperation.callback.onSuccess(connectionListener.localList);
                }
            }
        };

        // The second read uses the same per-day windows and conversion as the segment read in
        // ConnectionListener, but queries calories, and hands its result to dataCallback.
        connectionListener.localCallback.loadStep.syncOperation.dataAccess.scheduler.add(new AbstractGoogleFitReadTask<Map<Date, List<Training>>, Map<Date, DataReadResponse>>(connectionListener.localCallback.loadStep.syncOperation.activity, dataCallback) {

            @Override
            protected Map<Date, List<Training>> convertResultData(Map<Date, DataReadResponse> resultData) {
                // -1.0 reaches the converter unless the config enables considering basic energy
                // needs, in which case the current weight is used.
                double currentWeight = -1.0;
                if (connectionListener.localCallback.config.isTrainingsConsiderBasicEnergyNeeds4Trainings()) {
                    currentWeight = connectionListener.localCallback.loadStep.syncOperation.currentWeight;
                }
                Map<Date, List<Training>> converted = new HashMap<>(resultData.size());
                for (Date date : resultData.keySet()) {
                    DataReadResponse response = resultData.get(date);
                    converted.put(date, FitDataConverter.convert(connectionListener.localCallback.loadStep.syncOperation.appContext, response, connectionListener.localCallback.config.isTrainings24hRecording(), currentWeight));
                }
                return converted;
            }

            @Override
            protected Map<Date, DataReadResponse> fetchDataInternal(Snackbar snackbar) {
                // A date whose calorie response is null is left out, so that day contributes no
                // calorie entries and gets no timestamp from this map.
                Map<Date, DataReadResponse> result = new HashMap<>(connectionListener.localCallback.openDates.size());
                for (Date date : (List<Date>)connectionListener.localCallback.openDates) {
                    Date startOfDay = DateUtil.removeTime(date);

                    Calendar calEnd = Calendar.getInstance();
                    calEnd.setTime(startOfDay);
                    calEnd.set(Calendar.HOUR_OF_DAY, 23);
                    calEnd.set(Calendar.MINUTE, 59);
                    calEnd.set(Calendar.SECOND, 59);
                    calEnd.set(Calendar.MILLISECOND, 999);

                    Date endOfDay = calEnd.getTime();

                    DataReadResponse response = GoogleFitManager.getInstance().readCalories(connectionListener.localCallback.loadStep.syncOperation.context, startOfDay, endOfDay);
                    if (response != null) {
                        result.put(date, response);
                    }
                }
                return result;
            }

        });
    }

}
