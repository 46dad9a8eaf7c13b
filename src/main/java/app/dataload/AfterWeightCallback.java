/*
 * Last stage of the single-date lookup. It receives the closest weight after the requested date,
 * caches it under that date when asked and hands it on. When no later weight exists, it hands on
 * the 75 kg default instead. The wrapped callback, cache flag, date, data access and activity are
 * reached through the parent before-stage and its outer SingleWeightCallback.
 */
package app.dataload;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.context.SupportConfiguration;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.BodyWeight;

class AfterWeightCallback implements IDataAccessCallback {
	
	final BeforeWeightCallback parent;
	
	AfterWeightCallback(BeforeWeightCallback parent) {
		this.parent = parent;
	}
	
	@Override
	public void onSuccess(Object result) {
		handleAfterResult((BodyWeight)result);
	}
	
	public void handleAfterResult(BodyWeight weight) {
		if (weight != null) {
			if (parent.outer.addToCache) {
				// The found entry is given the requested date before it is cached and passed on.
				weight.setDate(parent.outer.date);
				parent.outer.dataAccess.addToBodyWeightCache(weight);
			}
			parent.outer.callback.onSuccess(weight);
		} else {
			// The default is neither re-dated nor cached.
			final BodyWeight defaultWeight = BodyWeightLoader.getDefaultWeight();
			parent.outer.callback.onSuccess(defaultWeight);
		}
	}
	
	@Override
	public void onCancelled() {
		// nothing
	}
	
	@Override
	public void onFailure(IDataAccessError error) {
		// A failure here goes to the activity's error handler, not to the wrapped callback. With a
		// null activity it goes to the wrapped callback instead.
		AbstractCalneNiaActivity activity = parent.outer.activity;
		if (activity != null) {
			SupportConfiguration config = ((ICcnfAppContext)activity.getAppContext()).getSupportConfig();
			parent.outer.activity.handleDataAccessError(error, config);
		} else {
			parent.outer.callback.onFailure(error);
		}
	}
	
	@Override
	public boolean callOnSuccessFromUiThread() {
		// Unlike the earlier stages, this one does not post to the main looper itself; it reports
		// the wrapped callback's thread preference.
		return parent.outer.callback.callOnSuccessFromUiThread();
	}
}
