/*
 * Handles the result of the closest-earlier diet assistant lookup started by
 * DietAssistantCallback, sharing that callback's fields. A found event is cached and reported to
 * the client callback. If no earlier event exists, a default inactive event for the requested date
 * is cached and reported instead.
 */
package app.dataload;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;

class ClosestEventCallback implements IDataAccessCallback {

	final DietAssistantCallback	outer;

	ClosestEventCallback(DietAssistantCallback parent) {
		this.outer = parent;
	}

	public void onClosestEventLoaded(Event event) {
		if (event == null) {
			EventDietAssistant newEvent = DietAssistantEvents.defaultEventFor(outer.time);
			outer.dataAccess.addToEventCache(newEvent);
			outer.callback.onSuccess(newEvent);
		} else {
			// The found event may lie on an earlier day, so the requested date is passed to the
			// cache alongside it.
			outer.dataAccess.addToEventCache(outer.time, event);
			outer.callback.onSuccess((EventDietAssistant) event);
		}
	}

	public void onCancelled() {
		outer.callback.onCancelled();
	}

	public void onSuccess(Object result) {
		onClosestEventLoaded((Event) result);
	}

	public void onFailure(IDataAccessError error) {
		outer.callback.onFailure(error);
	}

	public boolean callOnSuccessFromUiThread() {
		return outer.callback.callOnSuccessFromUiThread();
	}

}
