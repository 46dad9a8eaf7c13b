/*
 * Second stage of the multi-date lookup. When asked, it caches the closest weights found before
 * the missing dates, merges them into the result map passed in by MultiWeightCallback, and drops
 * those dates from the outer date set. Once no date is left it delivers the map, on the main
 * looper if the wrapped callback asks for that. Otherwise, or when the query returned null, it
 * asks for the closest weights after the dates still missing.
 */
package app.dataload;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.Set;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.io.data.BodyWeight;

class BeforeWeightsCallback implements IDataAccessCallback {
	
	final MultiWeightCallback outer;
	/**
	 * The shared result map created by the exact stage; the after stage adds to this same map.
	 */
	final Map result;
	
	BeforeWeightsCallback(MultiWeightCallback outer, Map result) {
		this.outer = outer;
		this.result = result;
	}
	
	@Override
	public void onSuccess(Object result) {
		handleBeforeMap((Map)result);
	}
	
	public void handleBeforeMap(Map map) {
		if (map != null) {
			if (outer.addToCache) {
				Set<DateNoTime> keys = map.keySet();
				for (DateNoTime date : keys) {
					BodyWeight weight = (BodyWeight)map.get(date);
					if (weight != null) {
						weight.setDate(date);
						outer.dataAccess.addToBodyWeightCache(weight);
					}
				}
			}
			result.putAll(map);
			// After this removal, the after query asks only for the dates this query could not
			// resolve.
			outer.dates.removeAll(map.keySet());
			if (outer.dates.isEmpty()) {
				if (outer.callback.callOnSuccessFromUiThread()
						&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
					new Handler(Looper.getMainLooper()).post(() -> outer.callback.onSuccess(result));
				} else {
					outer.callback.onSuccess(result);
				}
				return;
			}
		}
		final AfterWeightsCallback afterWeightsCallback = new AfterWeightsCallback(this);
		outer.dataAccess.getClosestWeightsAfter(outer.activity, afterWeightsCallback, outer.dates);
	}
	
	@Override
	public void onCancelled() {
		outer.callback.onCancelled();
	}
	
	@Override
	public void onFailure(IDataAccessError error) {
		outer.callback.onFailure(error);
	}
	
	@Override
	public boolean callOnSuccessFromUiThread() {
		return false;
	}
}
