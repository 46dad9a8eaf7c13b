package org.calnenia.ccnf.common.gui.dataedit;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.io.data.Sport;

/* package */ class SportLoadCallback implements IDataAccessCallback<Sport> {

    /**
     * Second loading step. A null sport leaves the training without a sport, but the inherited
     * loading still runs.
     */
    final TrainingLoadCallback loadCallback;

    SportLoadCallback(final TrainingLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    /**
     * Delivery thread follows the wrapped callback, so the inherited loading runs on the thread
     * that callback expects.
     */
    @Override
    public boolean callOnSuccessFromUiThread() {
        return this.loadCallback.callback.callOnSuccessFromUiThread();
    }

    @Override
    public void onSuccess(final Sport result) {
        if (result != null) {
            this.loadCallback.activity.getTraining2().setSport(result);
        }
        this.loadCallback.activity.loadTrainingDataOfSuper(this.loadCallback.callback);
    }

    @Override
    public void onCancelled() {
        this.loadCallback.callback.onCancelled();
    }

    @Override
    public void onFailure(final IDataAccessError error) {
        this.loadCallback.callback.onFailure(error);
    }

}
