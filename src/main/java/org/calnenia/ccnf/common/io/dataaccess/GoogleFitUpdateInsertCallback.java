/*
 * Links the Fit delete and insert steps of an update. Errors and cancellation end the chain on the
 * caller's callback. Any success result queues GoogleFitUpdateInsertTask with the stored sync
 * callback.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;

class GoogleFitUpdateInsertCallback implements IDataAccessCallback<Boolean> {

	final GoogleFitUpdateConnectionListener listener;
	/**
	 * Sync callback handed on to the insert task; it receives the insert's result.
	 */
	final IDataAccessCallback insertFitCallback;

	GoogleFitUpdateInsertCallback(GoogleFitUpdateConnectionListener listener, IDataAccessCallback insertFitCallback) {
		super();
		this.listener = listener;
		this.insertFitCallback = insertFitCallback;
	}

	public void onCancelled() {
		listener.updateCallback.callback.onCancelled();
	}

	public void onFailure(IDataAccessError error) {
		listener.updateCallback.callback.onFailure(error);
	}

	/**
	 * The Boolean is ignored, so a delete that returned false, for example from a null Status,
	 * still goes on to the insert.
	 */
	public void onSuccess(Boolean result) {
		listener.updateCallback.dataAccess.scheduler.add(new GoogleFitUpdateInsertTask(this, listener.updateCallback.activity, insertFitCallback));
	}

	public boolean callOnSuccessFromUiThread() {
		return false;
	}

}
