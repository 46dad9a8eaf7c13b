/*
 * Scheduler task that asks GoogleFitManager to delete the body weight on the stored row's date,
 * then reduces the returned Status to a Boolean for GoogleFitDeleteSyncCallback.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import android.app.Activity;

import com.google.android.gms.common.api.Status;
import com.nispok.snackbar.Snackbar;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.ccnf.common.fitness.googlefit.GoogleFitManager;

class GoogleFitDeleteTask extends AbstractGoogleFitWriteTask<Boolean, Status> {

	final GoogleFitDeleteConnectionListener listener;

	GoogleFitDeleteTask(GoogleFitDeleteConnectionListener listener, Activity activity, IDataAccessCallback callback) {
		super(activity, callback);
		this.listener = listener;
	}

	protected Boolean convertResultData(Status result) {
		// A null status counts as failure, so the callback receives false rather than null.
		return result != null && result.isSuccess();
	}

	protected Status fetchDataInternal(Snackbar snackbar) {
		// Reads listener.entry, the stored row, so the date used is the persisted one.
		return GoogleFitManager.getInstance().deleteBodyWeight(listener.deleteCallback.activity, listener.entry.getDate());
	}

}
