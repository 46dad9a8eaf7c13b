/*
 * First step of loading a training for editing. The fetched training is stored on the activity and
 * its date recorded as the original date, and its sport is then fetched through SportLoadCallback
 * when it has a sport ID. Without a sport ID it goes straight on to the superclass load. Cancel
 * and failure pass through to the caller's callback.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.io.data.Training;

class TrainingLoadCallback implements IDataAccessCallback {

	@SuppressWarnings("hiding")
	private static final String TAG = "EditExpressTrainingActivity";

	final EditExpressTrainingActivity activity;
	final long trainingId;
	final IDataAccessCallback callback;

	TrainingLoadCallback(final EditExpressTrainingActivity activity, final long trainingId, final IDataAccessCallback callback) {
		this.activity = activity;
		this.trainingId = trainingId;
		this.callback = callback;
	}

	public void onTrainingLoaded(final Training training) {
		// No training for the ID leaves nothing to edit, so the activity is closed.
		if (training == null) {
			Log.e(TAG, "No training found for ID " + trainingId); //$NON-NLS-1$
			activity.finish();
			return;
		}
		activity.training = training;
		EditExpressTrainingActivity.setOriginalDate(activity,
				activity.getTraining().getDate());
		// Cleared so a sport is only present if it is fetched again here. It stays empty when the
		// sport ID is 0 or the fetch returns null.
		activity.getTraining().setSport(null);
		final long sportId = activity.getTraining().getSportId();
		if (sportId > 0) {
			final IDataAccessCallback sportCallback = new SportLoadCallback(this);
			activity.getAppContext().getDataAccess().getSport(activity, sportCallback, sportId, true);
		} else {
			// Switch to the UI thread if the callback requires it, else continue in the calling thread
			if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
				new Handler(Looper.getMainLooper()).post(() -> forwardCallback(callback));
			} else {
				activity.loadFromSuperclass(callback);
			}
		}
	}

	private void forwardCallback(final IDataAccessCallback callback) {
		activity.loadFromSuperclass(callback);
	}

	@Override
	public boolean callOnSuccessFromUiThread() {
		// Always asks for the UI thread, because it writes to the activity and may finish it.
		return true;
	}

	@Override
	public void onCancelled() {
		callback.onCancelled();
	}

	@Override
	public void onFailure(final IDataAccessError error) {
		callback.onFailure(error);
	}

	@Override
	public void onSuccess(final Object reference) {
		onTrainingLoaded((Training) reference);
	}
}
