/*
 * Receives the local database handle and decides how a body weight update proceeds. Missing or
 * never-synced rows are updated only locally. Rows from another source are left alone and reported
 * as success with null. Rows from the current source are rewritten in Google Fit before the local
 * update. On that path the entry is marked with the current source and GOOGLE_FIT_SYNC_OPEN, and
 * GoogleFitUpdateConnectionListener then chains a Fit delete, a Fit insert and the local update,
 * all reading this object's fields.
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

class GoogleFitUpdateCallback implements IDataAccessCallback<ICcnfDatabase> {

	final AbstractCalneNiaActivity activity;
	final IDataAccessCallback callback;
	final BodyWeight entry;
	final GoogleFitDataAccess dataAccess;

	GoogleFitUpdateCallback(GoogleFitDataAccess access, IDataAccessCallback callback, BodyWeight entry, AbstractCalneNiaActivity activity) {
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
			// Posted to the main looper whatever callOnSuccessFromUiThread returns.
			new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(new LocalDbNotAvailableError()));
		} else {
			// The stored row is looked up with the entry's id and status, and its persisted status
			// and source pick the path.
			BodyWeight origObject = result.getWeight(entry.getId(), entry.getSecondaryServerStatus());
			if (origObject == null) {
				dataAccess.localDbAccess.updateWeight(activity, callback, entry);
				return;
			}
			final SecondaryServerStatus oldGoogleFitStatus = origObject.getSecondaryServerStatus();
			if (SecondaryServerStatus.NONE.equals(oldGoogleFitStatus)) {
				dataAccess.localDbAccess.updateWeight(activity, callback, entry);
				return;
			}
			// A row recorded under another source is not updated locally either; the caller gets
			// success with null.
			if (!SecondaryServerSource.getCurrentSource(activity).equals(origObject.getSecondaryServerSource())) {
				// do not write to Google Fit if wrong data source
				if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
					new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
				} else {
					callback.onSuccess(null);
				}
			} else {
				// The entry is marked open before any Fit call. If the Fit insert returns false,
				// the local update still stores GOOGLE_FIT_SYNC_OPEN, because
				// GoogleFitUpdateSyncCallback raises it to GOOGLE_FIT_SYNCED only on true.
				entry.setSecondaryServerSource(SecondaryServerSource.getCurrentSource(activity));
				entry.setSecondaryServerStatus(SecondaryServerStatus.GOOGLE_FIT_SYNC_OPEN);
				final GoogleFitConnectionListener connectionListener = new GoogleFitUpdateConnectionListener(this);
				// When already connected, the listener is called directly; otherwise connect
				// reports success or failure to it.
				if (GoogleFitManager.getInstance().isConnected()) {
					connectionListener.connectionSuccessful();
				} else {
					GoogleFitManager.getInstance().connect(activity, true, connectionListener);
				}
			}
		}
	}

	public boolean callOnSuccessFromUiThread() {
		return false;
	}

}
