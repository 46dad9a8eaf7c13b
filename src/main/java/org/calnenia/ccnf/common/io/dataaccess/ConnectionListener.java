/*
 * Loads Google Fit segment data for the open dates once a Google Fit connection is available, or
 * falls back to the local trainings when it is not. LocalTrainingsCallback creates this listener
 * with the locally loaded list. connectionFailed releases the shared
 * consumptionsTrainingsSemaphore and returns that list unchanged. connectionSuccessful schedules a
 * read task: fetchDataInternal reads one day per open date, convertResultData turns the responses
 * into trainings, and SegmentReadCallback takes over. That callback, not this listener, releases
 * the semaphore on the success path.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.fitness.result.DataReadResponse;
import com.nispok.snackbar.Snackbar;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.schedule.ReleaseSemaphoreTask;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.logic.googlefit.FitDataConverter;
import org.calnenia.ccnf.common.logic.googlefit.GoogleFitConnectionListener;
import org.calnenia.ccnf.common.logic.googlefit.GoogleFitManager;
import org.calnenia.ccnf.common.io.data.Training;

class ConnectionListener implements GoogleFitConnectionListener {

    final LocalTrainingsCallback localCallback;

    /**
     * Raw list of locally loaded entries. connectionFailed delivers it as is, and the calorie
     * handler in SegmentReadCallback later appends newly inserted Fit trainings to this same list
     * before delivering it.
     */
    final List localList;

    ConnectionListener(LocalTrainingsCallback callback, List list) {
        localCallback = callback;
        localList = list;
    }

    @Override
    public void connectionFailed() {
        // Without a connection the sync still ends with local data only. The semaphore release is
        // scheduled first, so it is queued before the sync callback runs.
        localCallback.loadStep.syncOperation.dataAccess.scheduler.add(new ReleaseSemaphoreTask(localCallback.loadStep.syncOperation.activity, localCallback.loadStep.syncOperation.dataAccess.consumptionsTrainingsSemaphore,
                new DefaultDataAccessCallbackWithoutErrorCheck<>()));

        // The hop to the main looper happens only when the sync callback asks for UI-thread
        // delivery and this code is not already on the main thread; otherwise onSuccess is called
        // inline.
        if (localCallback.loadStep.syncOperation.callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
            Handler handler = new Handler(Looper.getMainLooper());
            IDataAccessCallback callback = localCallback.loadStep.syncOperation.callback;
            handler.post(() -> {
                callback.onSuccess(localList);
            });
        } else {
            localCallback.loadStep.syncOperation.callback.onSuccess(localList);
        }
    }

    @Override
    public void connectionSuccessful() {
        // The semaphore stays held past this method; it is released only when the segment and
        // calorie chain started here ends.
        final SegmentReadCallback dataCallback = new SegmentReadCallback(this);
        localCallback.loadStep.syncOperation.dataAccess.scheduler.add(new AbstractGoogleFitReadTask<Map<Date, List<Training>>, Map<Date, DataReadResponse>>(localCallback.loadStep.syncOperation.activity, dataCallback) {

            @Override
            protected Map<Date, List<Training>> convertResultData(Map<Date, DataReadResponse> resultData) {
                // -1.0 is what reaches FitDataConverter when the config does not ask to consider
                // basic energy needs; otherwise the sync operation's current weight is passed.
                double currentWeight = -1.0;
                if (localCallback.config.isTrainingsConsiderBasicEnergyNeeds4Trainings()) {
                    currentWeight = localCallback.loadStep.syncOperation.currentWeight;
                }
                Map<Date, List<Training>> converted = new HashMap<>(resultData.size());
                for (Date date : resultData.keySet()) {
                    DataReadResponse response = resultData.get(date);
                    converted.put(date, FitDataConverter.convert(localCallback.loadStep.syncOperation.appContext, response, localCallback.config.isTrainings24hRecording(), currentWeight));
                }
                return converted;
            }

            @Override
            protected Map<Date, DataReadResponse> fetchDataInternal(Snackbar snackbar) {
                Map<Date, DataReadResponse> result = new HashMap<>(localCallback.openDates.size());
                for (Date date : (List<Date>)localCallback.openDates) {
                    // Each open date is widened to its full local day, for example any time on a
                    // day becomes 00:00:00.000 to 23:59:59.999 of that day. The map key stays the
                    // original date, and a null response leaves that date out of the result.
                    Date startOfDay = DateUtil.removeTime(date);

                    Calendar calEnd = Calendar.getInstance();
                    calEnd.setTime(startOfDay);
                    calEnd.set(Calendar.HOUR_OF_DAY, 23);
                    calEnd.set(Calendar.MINUTE, 59);
                    calEnd.set(Calendar.SECOND, 59);
                    calEnd.set(Calendar.MILLISECOND, 999);

                    Date endOfDay = calEnd.getTime();

                    DataReadResponse response = GoogleFitManager.getInstance().readSegments(localCallback.loadStep.syncOperation.context, startOfDay, endOfDay);
                    if (response != null) {
                        result.put(date, response);
                    }
                }
                return result;
            }

        });
    }

}
