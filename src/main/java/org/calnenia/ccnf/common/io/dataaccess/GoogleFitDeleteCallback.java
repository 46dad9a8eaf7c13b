/*
 * Receives the local database handle and decides how a body weight deletion proceeds. Rows that
 * are missing or never synced are deleted only locally. Rows synced from another source are left
 * untouched and reported as success with null. Rows from the current source are first removed from
 * Google Fit. On that path a GoogleFitDeleteConnectionListener keeps a reference to this object,
 * so the listener, task and sync callback later read the activity, caller callback, entry and data
 * access held here.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import android.os.Handler;
import android.os.Looper;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.LocalDbNotAvailableError;
import org.calnenia.ccnf.common.fitness.googlefit.GoogleFitConnectionListener;
import org.calnenia.ccnf.common.fitness.googlefit.GoogleFitManager;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.SecondaryServerSource;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;

class GoogleFitDeleteCallback implements IDataAccessCallback<ICcnfDatabase> {

	final AbstractCalneNiaActivity activity;
	/**
	 * Caller's callback; every outcome of the deletion, including the later Fit steps, ends here.
	 */
	final IDataAccessCallback callback;
	final BodyWeight entry;
	final GoogleFitDataAccess dataAccess;

	GoogleFitDeleteCallback(GoogleFitDataAccess access, IDataAccessCallback callback, BodyWeight entry, AbstractCalneNiaActivity activity) {
		super();
		this.dataAccess = access;
		this.callback = callback;
		this.entry = entry;
		this.activity = activity;
	}

	public void onCancelled() {
		callback.onCancelled();
	}

	public void onFailure(IDataAccessError error) {
		callback.onFailure(error);
	}

	public void onSuccess(ICcnfDatabase result) {
		if (result == null) {
			// A null database is reported as LocalDbNotAvailableError, posted to the main looper
			// whatever callOnSuccessFromUiThread returns.
			new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(new LocalDbNotAvailableError()));
		} else {
			// The stored row is looked up by the entry's id and status, so its persisted Fit
			// status and source decide the path below, not the in-memory entry.
			BodyWeight origObject = result.getWeight(entry.getId(), entry.getSecondaryServerStatus());
			if (origObject == null) {
				dataAccess.localDbAccess.deleteWeight(activity, callback, entry);
				return;
			}
			final SecondaryServerStatus oldGoogleFitStatus = origObject.getSecondaryServerStatus();
			if (SecondaryServerStatus.NONE.equals(oldGoogleFitStatus)) {
				dataAccess.localDbAccess.deleteWeight(activity, callback, entry);
				return;
			}
			// Rows whose recorded source differs from the current one are neither deleted locally
			// nor in Fit; the caller gets success with a null result.
			if (!SecondaryServerSource.getCurrentSource(activity).equals(origObject.getSecondaryServerSource())) {
				// do not write to Google Fit if wrong data source
				if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
					// Posted to the main thread only when the caller asks for UI-thread delivery
					// and this code runs on another thread.
					new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
				} else {
					callback.onSuccess(null);
				}
			} else {
				// The stored row is handed on because the Fit delete is matched by its date.
				final GoogleFitConnectionListener connectionListener = new GoogleFitDeleteConnectionListener(this, origObject);
				// When already connected, the listener is invoked directly on this thread;
				// otherwise connect calls it back with the connection result.
				if (GoogleFitManager.getInstance().isConnected()) {
					connectionListener.connectionSuccessful();
				} else {
					GoogleFitManager.getInstance().connect(activity, true, connectionListener);
				}
			}
		}
	}

	/**
	 * False means this callback does not ask for its onSuccess to be moved to the main thread, by
	 * the same check the code here applies to its caller.
	 */
	public boolean callOnSuccessFromUiThread() {
		return false;
	}

}
