package org.calnenia.ccnf.common.gui.dataedit;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;

/* package */ class TrainingLoadCallback implements IDataAccessCallback<Training> {

    /**
     * First step of loading a training for editing. A training with a positive sport ID continues
     * through SportLoadCallback, and then the inherited loading of the activity runs.
     */
    final EditTrainingActivity activity;
    final long trainingId;
    final IDataAccessCallback<Boolean> callback;

    TrainingLoadCallback(final EditTrainingActivity activity, final long trainingId, final IDataAccessCallback<Boolean> callback) {
        this.activity = activity;
        this.trainingId = trainingId;
        this.callback = callback;
    }

    @Override
    public boolean callOnSuccessFromUiThread() {
        return true;
    }

    @Override
    public void onSuccess(final Training result) {
        // A missing training finishes the activity without notifying the wrapped callback.
        if (result == null) {
            Log.e("EditTrainingActivity", "No training found for ID " + this.trainingId);
            this.activity.finish();
        } else {
            this.activity.training = result;

            // The loaded date is kept before any edit so EditTrainingFragment can detect a move to
            // another day.
            EditTrainingActivity.setOriginalDate(this.activity, this.activity.getTraining2().getDate());
            // The sport stays null unless SportLoadCallback receives one.
            this.activity.getTraining2().setSport(null);
            final long sportId = this.activity.training.getSportId();
            if (sportId > 0) {
                final IDataAccessCallback<Sport> sportLoadCallback = new SportLoadCallback(this);
                this.activity.getAppContext().getDataAccess().getSport(this.activity, sportLoadCallback, sportId, true);
            } else {
                // Same thread handling as in EditTrainingActivity.loadTrainingData.
                if (this.callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    new Handler(Looper.getMainLooper()).post(() -> runLoad(callback));
                } else {
                    this.activity.loadTrainingDataOfSuper(this.callback);
                }
            }
        }
    }

    /**
     * Runs the inherited loading of the activity; posted to the main thread when needed.
     */
    private void runLoad(final IDataAccessCallback<Boolean> callback) {
        this.activity.loadTrainingDataOfSuper(callback);
    }

    @Override
    public void onCancelled() {
        this.callback.onCancelled();
    }

    @Override
    public void onFailure(final IDataAccessError error) {
        this.callback.onFailure(error);
    }

}
