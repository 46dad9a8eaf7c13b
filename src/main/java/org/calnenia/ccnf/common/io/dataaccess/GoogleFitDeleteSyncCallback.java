/*
 * Final step of a Fit-backed deletion: cancellation and errors pass straight to the caller's
 * callback, and any success result deletes the entry from the local database.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;

class GoogleFitDeleteSyncCallback implements IDataAccessCallback<Boolean> {

	final GoogleFitDeleteConnectionListener listener;

	GoogleFitDeleteSyncCallback(GoogleFitDeleteConnectionListener listener) {
		super();
		this.listener = listener;
	}

	public void onCancelled() {
		listener.deleteCallback.callback.onCancelled();
	}

	public void onFailure(IDataAccessError error) {
		listener.deleteCallback.callback.onFailure(error);
	}

	/**
	 * Only onFailure or onCancelled from the task skip the local delete. The entry deleted locally
	 * is the caller's original, not the stored row used for the Fit date.
	 */
	public void onSuccess(Boolean result) {
		// note: we ignore the outcome and continue with deleting locally
		listener.deleteCallback.dataAccess.localDbAccess.deleteWeight(listener.deleteCallback.activity, listener.deleteCallback.callback, listener.deleteCallback.entry);
	}

	public boolean callOnSuccessFromUiThread() {
		return false;
	}

}
