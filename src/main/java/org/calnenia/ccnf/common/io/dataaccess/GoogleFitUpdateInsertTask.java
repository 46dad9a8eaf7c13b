/*
 * Scheduler task that writes the updated weight and body fat percentage to Google Fit on the
 * entry's date, then reduces the Status to a Boolean for GoogleFitUpdateSyncCallback.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import android.app.Activity;

import com.google.android.gms.common.api.Status;
import com.nispok.snackbar.Snackbar;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.ccnf.common.fitness.googlefit.GoogleFitManager;

class GoogleFitUpdateInsertTask extends AbstractGoogleFitWriteTask<Boolean, Status> {

	final GoogleFitUpdateInsertCallback insertCallback;

	GoogleFitUpdateInsertTask(GoogleFitUpdateInsertCallback insertCallback, Activity activity, IDataAccessCallback callback) {
		super(activity, callback);
		this.insertCallback = insertCallback;
	}

	protected Boolean convertResultData(Status result) {
		// A null status becomes false, which leaves the entry at GOOGLE_FIT_SYNC_OPEN when it is
		// saved locally.
		return result != null && result.isSuccess();
	}

	protected Status fetchDataInternal(Snackbar snackbar) {
		// Every value comes through insertCallback.listener.updateCallback from the caller's
		// entry, as marked in GoogleFitUpdateCallback.
		return GoogleFitManager.getInstance().writeWeight(insertCallback.listener.updateCallback.activity, insertCallback.listener.updateCallback.entry.getDate(), insertCallback.listener.updateCallback.entry.getWeightKg(), insertCallback.listener.updateCallback.entry.getBodyFatPercentage());
	}

}
