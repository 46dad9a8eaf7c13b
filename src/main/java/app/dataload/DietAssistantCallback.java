/*
 * Receives the result of the exact-date diet assistant lookup and reports a found event to the
 * client callback. When no event exists for that date, it starts a closest-earlier lookup, and
 * ClosestEventCallback finishes the work using this object's fields. Cancellation and failure go
 * straight to the client callback.
 */
package app.dataload;

import android.os.Handler;
import android.os.Looper;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.data.EventTypes;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;

class DietAssistantCallback implements IDataAccessCallback {

	final ICcnfDataAccess				dataAccess;
	final DateNoTime					time;
	final IDataAccessCallback			callback;
	final AbstractCalneNiaActivity	activity;

	DietAssistantCallback(IDataAccessCallback theCallback, DateNoTime theDate, ICcnfDataAccess theDataAccess, AbstractCalneNiaActivity theActivity) {
		this.callback = theCallback;
		this.time = theDate;
		this.dataAccess = theDataAccess;
		this.activity = theActivity;
	}

	public void onEventLoaded(Event event) {
		if (event != null) {
			// When the client asks for success on the UI thread and this runs on another thread,
			// delivery is posted to a main-looper Handler; otherwise onSuccess is called on the
			// current thread.
			if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != 
					Thread.currentThread()) {
				new Handler(Looper.getMainLooper()).post(() -> {
					callback.onSuccess((EventDietAssistant) event);
				});
			} else {
				callback.onSuccess((EventDietAssistant) event);
			}
			return;
		}

		// A null event means nothing is stored for this exact date, so the search falls back to
		// the closest earlier event before the same date.
		final ClosestEventCallback closestEventCallback = new ClosestEventCallback(this);
		dataAccess.getClosestEventBefore(activity, closestEventCallback, time, EventTypes.DIET_ASSISTANT);
	}

	public void onCancelled() {
		callback.onCancelled();
	}

	public void onSuccess(Object result) {
		onEventLoaded((Event) result);
	}

	public void onFailure(IDataAccessError error) {
		callback.onFailure(error);
	}

	public boolean callOnSuccessFromUiThread() {
		return false;
	}

}
