/*
 * Second stage of the single-date lookup. It receives the closest weight before the requested
 * date, caches it under that date when asked, and delivers it. Delivery is posted to the main
 * looper when the wrapped callback wants the UI thread and this code runs elsewhere. A null result
 * starts the after query, with an AfterWeightCallback chained to this stage.
 */
package app.dataload;

import android.os.Handler;
import android.os.Looper;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.io.data.BodyWeight;

class BeforeWeightCallback implements IDataAccessCallback {
	
	final SingleWeightCallback outer;
	
	BeforeWeightCallback(SingleWeightCallback outer) {
		this.outer = outer;
	}
	
	@Override
	public void onSuccess(Object result) {
		handleBeforeResult((BodyWeight)result);
	}
	
	public void handleBeforeResult(BodyWeight weight) {
		if (weight != null) {
			if (outer.addToCache) {
				weight.setDate(outer.date);
				outer.dataAccess.addToBodyWeightCache(weight);
			}
			if (outer.callback.callOnSuccessFromUiThread()
					&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
				new Handler(Looper.getMainLooper()).post(() -> outer.callback.onSuccess(weight));
			} else {
				outer.callback.onSuccess(weight);
			}
		} else {
			final AfterWeightCallback afterWeightCallback = new AfterWeightCallback(this);
			outer.dataAccess.getClosestWeightAfter(outer.activity, afterWeightCallback, outer.date);
		}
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
		// Reports false; the wrapped callback's thread preference is applied by the posting in
		// handleBeforeResult.
		return false;
	}
}
