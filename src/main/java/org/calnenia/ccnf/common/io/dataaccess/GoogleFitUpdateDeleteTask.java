/*
 * Scheduler task for the first Fit step of an update: it removes the body weight on the entry's
 * date and reduces the Status to a Boolean for GoogleFitUpdateInsertCallback.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import android.app.Activity;

import com.google.android.gms.common.api.Status;
import com.nispok.snackbar.Snackbar;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.ccnf.common.fitness.googlefit.GoogleFitManager;

class GoogleFitUpdateDeleteTask extends AbstractGoogleFitWriteTask<Boolean, Status> {

	final GoogleFitUpdateConnectionListener listener;

	GoogleFitUpdateDeleteTask(GoogleFitUpdateConnectionListener listener, Activity activity, IDataAccessCallback callback) {
		super(activity, callback);
		this.listener = listener;
	}

	protected Boolean convertResultData(Status result) {
		// A null status becomes false; the next callback does not look at the value.
		return result != null && result.isSuccess();
	}

	protected Status fetchDataInternal(Snackbar snackbar) {
		// Uses the caller's entry date, the same date the insert task later writes to.
		return GoogleFitManager.getInstance().deleteBodyWeight(listener.updateCallback.activity, listener.updateCallback.entry.getDate());
	}

}
