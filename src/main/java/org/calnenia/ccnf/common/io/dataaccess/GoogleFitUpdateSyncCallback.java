/*
 * Last step of a Fit-backed update: it marks the entry GOOGLE_FIT_SYNCED when the Fit write
 * returned true and then saves it locally. Errors and cancellation go straight to the caller's
 * callback.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;

class GoogleFitUpdateSyncCallback implements IDataAccessCallback<Boolean> {

	final GoogleFitUpdateConnectionListener listener;

	GoogleFitUpdateSyncCallback(GoogleFitUpdateConnectionListener listener) {
		super();
		this.listener = listener;
	}

	public void onCancelled() {
		listener.updateCallback.callback.onCancelled();
	}

	public void onFailure(IDataAccessError error) {
		listener.updateCallback.callback.onFailure(error);
	}

	public void onSuccess(Boolean result) {
		// Boolean.TRUE.equals treats false and null alike, so in both cases the entry keeps
		// GOOGLE_FIT_SYNC_OPEN and is still written locally.
		if (Boolean.TRUE.equals(result)) {
			listener.updateCallback.entry.setSecondaryServerStatus(SecondaryServerStatus.GOOGLE_FIT_SYNCED);
		}
		// The caller's callback receives the result of this local update, which ends the chain.
		listener.updateCallback.dataAccess.localDbAccess.updateWeight(listener.updateCallback.activity, listener.updateCallback.callback, listener.updateCallback.entry);
	}

	public boolean callOnSuccessFromUiThread() {
		return false;
	}

}
