/*
 * Second step of loading a training: it puts the fetched sport on the training, then hands over to
 * the activity's superclass load using the caller's original callback.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.io.data.Sport;

class SportLoadCallback implements IDataAccessCallback {

	final TrainingLoadCallback trainingLoadCallback;

	SportLoadCallback(final TrainingLoadCallback trainingLoadCallback) {
		this.trainingLoadCallback = trainingLoadCallback;
	}

	public void onSportLoaded(final Sport sport) {
		// A null sport leaves the training without one, since TrainingLoadCallback cleared it. The
		// load still goes on.
		if (sport != null) {
			trainingLoadCallback.activity.getTraining().setSport(sport);
		}
		trainingLoadCallback.activity.loadFromSuperclass(trainingLoadCallback.callback);
	}

	@Override
	public boolean callOnSuccessFromUiThread() {
		// Cancel, failure and the thread choice all follow the original callback held by the
		// training step.
		return trainingLoadCallback.callback.callOnSuccessFromUiThread();
	}

	@Override
	public void onCancelled() {
		trainingLoadCallback.callback.onCancelled();
	}

	@Override
	public void onFailure(final IDataAccessError error) {
		trainingLoadCallback.callback.onFailure(error);
	}

	@Override
	public void onSuccess(final Object reference) {
		onSportLoaded((Sport) reference);
	}
}
