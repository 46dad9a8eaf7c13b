/*
 * Receives the locally loaded trainings and decides whether Google Fit must be queried for the
 * open dates. With no open dates, it releases consumptionsTrainingsSemaphore and passes the local
 * list straight to the sync callback. Otherwise it wraps the list in a ConnectionListener. It
 * calls connectionSuccessful directly when GoogleFitManager is already connected, and lets
 * GoogleFitManager connect first when it is not. Failure and cancellation release the semaphore
 * and forward to the sync callback.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import java.util.List;

import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.schedule.ReleaseSemaphoreTask;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.logic.googlefit.GoogleFitConnectionListener;
import org.calnenia.ccnf.common.logic.googlefit.GoogleFitManager;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.prefs.GoogleFitConfig;

class LocalTrainingsCallback implements IDataAccessCallback<List<IIdProvider>> {

    final LoadLocalTrainingsStep loadStep;

    /**
     * Raw list that the read tasks cast to List<Date>; whether it is empty decides if Google Fit
     * is queried at all.
     */
    final List openDates;

    final GoogleFitConfig config;

    final ICcnfDatabase db;

    LocalTrainingsCallback(LoadLocalTrainingsStep loadStep, List openDates, GoogleFitConfig config, ICcnfDatabase db) {
        this.loadStep = loadStep;
        this.openDates = openDates;
        this.config = config;
        this.db = db;
    }

    /**
     * Returning true asks the task framework to deliver onSuccess on the UI thread, where
     * GoogleFitManager.connect receives the activity.
     */
    @Override
    public boolean callOnSuccessFromUiThread() {
        return true;
    }

    @Override
    public void onFailure(final IDataAccessError error) {
        // Every terminal path here schedules the semaphore release before notifying the sync
        // callback, so the semaphore is not left held.
        loadStep.syncOperation.dataAccess.scheduler.add(new ReleaseSemaphoreTask(loadStep.syncOperation.activity, loadStep.syncOperation.dataAccess.consumptionsTrainingsSemaphore,
                new DefaultDataAccessCallbackWithoutErrorCheck<>()));
        loadStep.syncOperation.callback.onFailure(error);
    }

    @Override
    public void onCancelled() {
        loadStep.syncOperation.dataAccess.scheduler.add(new ReleaseSemaphoreTask(loadStep.syncOperation.activity, loadStep.syncOperation.dataAccess.consumptionsTrainingsSemaphore,
                new DefaultDataAccessCallbackWithoutErrorCheck<>()));
        loadStep.syncOperation.callback.onCancelled();
    }

    @Override
    public void onSuccess(final List<IIdProvider> result) {
        // No further task runs in this branch, so the release must happen here; the result list is
        // returned without any Google Fit data.
        if (openDates.isEmpty()) {
            loadStep.syncOperation.dataAccess.scheduler.add(new ReleaseSemaphoreTask(loadStep.syncOperation.activity, loadStep.syncOperation.dataAccess.consumptionsTrainingsSemaphore,
                    new DefaultDataAccessCallbackWithoutErrorCheck<>()));
            loadStep.syncOperation.callback.onSuccess(result);
        } else {
            // The listener keeps a reference to result, so the same list object is later extended
            // and delivered by the Google Fit chain.
            GoogleFitConnectionListener connectionListener = new ConnectionListener(this, result);
            // When already connected, connect is skipped and the segment read is scheduled at
            // once.
            if (GoogleFitManager.getInstance().isConnected()) {
                connectionListener.connectionSuccessful();
            } else {
                GoogleFitManager.getInstance().connect(loadStep.syncOperation.activity, true, connectionListener);
            }
        }
    }

}
