/*
 * First stage of the multi-date lookup. It copies the weights found for the exact dates into a
 * fresh map and removes those dates from the shared date set. If every date was found, it delivers
 * the map, posting to the main looper when the wrapped callback needs the UI thread and this code
 * runs on another thread. Otherwise it asks for the closest weights before the remaining dates.
 */
package app.dataload;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;

class MultiWeightCallback implements IDataAccessCallback {
	
	/**
	 * A mutable copy made by BodyWeightLoader; the exact and before stages shrink it to the dates
	 * still missing.
	 */
	final Set dates;
	final IDataAccessCallback callback;
	final boolean addToCache;
	final ICcnfDataAccess dataAccess;
	final AbstractCalneNiaActivity activity;
	
	MultiWeightCallback(Set dates, IDataAccessCallback callback, boolean addToCache, ICcnfDataAccess dataAccess, AbstractCalneNiaActivity activity) {
		this.dates = dates;
		this.callback = callback;
		this.addToCache = addToCache;
		this.dataAccess = dataAccess;
		this.activity = activity;
	}
	
	@Override
	public void onSuccess(Object result) {
		handleMap((Map)result);
	}
	
	public void handleMap(Map result) {
		// A null result leaves this map empty and all the dates still requested.
		final Map map = new HashMap();
		if (result != null) {
			map.putAll(result);
			dates.removeAll(result.keySet());
			if (dates.isEmpty()) {
				if (callback.callOnSuccessFromUiThread()
						&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
					new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(map));
					return;
				} else {
					callback.onSuccess(map);
					return;
				}
			}
		}
		final BeforeWeightsCallback beforeWeightsCallback = new BeforeWeightsCallback(this, map);
		dataAccess.getClosestWeightsBefore(activity, beforeWeightsCallback, dates);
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
		// Reports false; the wrapped callback's preference is applied by the posting in handleMap.
		return false;
	}
}
