/*
 * First stage of the single-date lookup. It takes the weight stored for the exact date and
 * delivers it, posting to the main looper when the wrapped callback wants the UI thread and this
 * code runs on another thread. A null result starts the closest-before query, with a
 * BeforeWeightCallback that reaches back here for the callback, cache flag, date, data access and
 * activity.
 */
package app.dataload;

import android.os.Handler;
import android.os.Looper;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;

class SingleWeightCallback implements IDataAccessCallback {
	
	final IDataAccessCallback callback;
	final boolean addToCache;
	final DateNoTime date;
	final ICcnfDataAccess dataAccess;
	final AbstractCalneNiaActivity activity;
	
	SingleWeightCallback(IDataAccessCallback callback, boolean addToCache, DateNoTime date, ICcnfDataAccess dataAccess, AbstractCalneNiaActivity activity) {
		this.callback = callback;
		this.addToCache = addToCache;
		this.date = date;
		this.dataAccess = dataAccess;
		this.activity = activity;
	}
	
	@Override
	public void onSuccess(Object result) {
		handleWeight((BodyWeight)result);
	}
	
	public void handleWeight(BodyWeight weight) {
		// An exact hit is not added to the cache here; the cache flag was already passed to the
		// exact query itself.
		if (weight != null) {
			if (callback.callOnSuccessFromUiThread()
					&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
				new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(weight));
			} else {
				callback.onSuccess(weight);
			}
		} else {
			final BeforeWeightCallback beforeWeightCallback = new BeforeWeightCallback(this);
			dataAccess.getClosestWeightBefore(activity, beforeWeightCallback, date);
		}
	}
	
	@Override
	public void onCancelled() {
		callback.onCancelled();
	}
	
	@Override
	public void onFailure(IDataAccessError error) {
		callback.onFailure(error);
	}
	
	@Override
	public boolean callOnSuccessFromUiThread() {
		// Reports false regardless of the wrapped callback, whose own preference is applied by the
		// posting in handleWeight.
		return false;
	}
}
