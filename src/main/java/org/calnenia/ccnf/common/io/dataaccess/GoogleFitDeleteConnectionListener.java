/*
 * Turns the Fit connection result into the next deletion step. Failure ends the chain with
 * GoogleFitAccessError on the caller's callback. Success queues a GoogleFitDeleteTask on the
 * shared scheduler, and GoogleFitDeleteSyncCallback turns that task's result into the local
 * delete.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import android.os.Handler;
import android.os.Looper;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.GoogleFitAccessError;
import org.calnenia.ccnf.common.fitness.googlefit.GoogleFitConnectionListener;
import org.calnenia.ccnf.common.io.data.BodyWeight;

class GoogleFitDeleteConnectionListener implements GoogleFitConnectionListener {

	/**
	 * Stored row, whose date identifies the Fit record to remove.
	 */
	final BodyWeight entry;
	final GoogleFitDeleteCallback deleteCallback;

	GoogleFitDeleteConnectionListener(GoogleFitDeleteCallback deleteCallback, BodyWeight entry) {
		super();
		this.deleteCallback = deleteCallback;
		this.entry = entry;
	}

	public void connectionFailed() {
		// Posted to the main looper only when the caller wants UI delivery and the current thread
		// is another one.
		if (deleteCallback.callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
			new Handler(Looper.getMainLooper()).post(() -> deleteCallback.callback.onFailure(new GoogleFitAccessError()));
		} else {
			deleteCallback.callback.onFailure(new GoogleFitAccessError());
		}
	}

	public void connectionSuccessful() {
		final IDataAccessCallback syncCallback = new GoogleFitDeleteSyncCallback(this);
		deleteCallback.dataAccess.scheduler.add(new GoogleFitDeleteTask(this, deleteCallback.activity, syncCallback));
	}

}
