/*
 * Decides whether a recipe save updates or inserts. The owning SaveRecipeCallback's exists check
 * reports a Boolean: TRUE leads to updateRecipeData with an UpdateRecipeCallback, and anything
 * else, null included, leads to insertRecipeData with an InsertRecipeCallback. Both of those end
 * in finishSave, and failures go to the activity's error handler.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;

final class ExistsCheckCallback implements IDataAccessCallback {
	final SaveRecipeCallback saveCallback;
	
	ExistsCheckCallback(final SaveRecipeCallback saveCallback) {
		super();
		this.saveCallback = saveCallback;
	}
	
	@Override
	public boolean callOnSuccessFromUiThread() {
		return false;
	}
	
	@Override
	public void onFailure(final IDataAccessError error) {
		this.saveCallback.activity.handleDataAccessError(error);
	}
	
	@Override
	public void onCancelled() {
		// Do nothing
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void onSuccess(final Object param) {
		onExistsChecked((Boolean) param);
	}
	
	public void onExistsChecked(final Boolean exists) {
		if (Boolean.TRUE.equals(exists)) {
			this.saveCallback.access.updateRecipeData(this.saveCallback.activity, new UpdateRecipeCallback(this), this.saveCallback.data, true);
		} else {
			this.saveCallback.access.insertRecipeData(this.saveCallback.activity, new InsertRecipeCallback(this), this.saveCallback.data, true);
		}
	}
}
