/*
 * Starts the Fit side of an update once connected. It queues GoogleFitUpdateDeleteTask,
 * GoogleFitUpdateInsertCallback turns that task's result into a GoogleFitUpdateInsertTask, and
 * GoogleFitUpdateSyncCallback turns that task's result into the local update. Connection failure
 * ends the chain with GoogleFitAccessError.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import android.os.Handler;
import android.os.Looper;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.GoogleFitAccessError;
import org.calnenia.ccnf.common.fitness.googlefit.GoogleFitConnectionListener;

class GoogleFitUpdateConnectionListener implements GoogleFitConnectionListener {

	final GoogleFitUpdateCallback updateCallback;

	GoogleFitUpdateConnectionListener(GoogleFitUpdateCallback updateCallback) {
		super();
		this.updateCallback = updateCallback;
	}

	public void connectionFailed() {
		// Posted to the main looper only when the caller wants UI delivery and the current thread
		// is another one.
		if (updateCallback.callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
			new Handler(Looper.getMainLooper()).post(() -> updateCallback.callback.onFailure(new GoogleFitAccessError()));
		} else {
			updateCallback.callback.onFailure(new GoogleFitAccessError());
		}
	}

	public void connectionSuccessful() {
		// The callbacks are built innermost first, so the delete task only knows the insert
		// callback, which carries this sync callback on to the insert task.
		final IDataAccessCallback syncCallback = new GoogleFitUpdateSyncCallback(this);
		final IDataAccessCallback insertCallback = new GoogleFitUpdateInsertCallback(this, syncCallback);
		updateCallback.dataAccess.scheduler.add(new GoogleFitUpdateDeleteTask(this, updateCallback.activity, insertCallback));
	}

}
