/*
 * Handles the result of inserting a new recipe record, delivered on the UI thread. When server
 * sync is on and the insert reports TRUE, the record's id is copied into the activity's foodId
 * before finishSave runs. Errors go to the activity's handler, and cancellation ends the save.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;

final class InsertRecipeCallback implements IDataAccessCallback {
	
	private final ExistsCheckCallback existsCheck;
	
	InsertRecipeCallback(final ExistsCheckCallback existsCheck) {
		super();
		this.existsCheck = existsCheck;
	}
	
	@Override
	public boolean callOnSuccessFromUiThread() {
		return true;
	}
	
	@Override
	public void onFailure(final IDataAccessError error) {
		this.existsCheck.saveCallback.activity.handleDataAccessError(error);
	}
	
	@Override
	public void onCancelled() {
		// Do nothing
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void onSuccess(final Object param) {
		onInsertDone((Boolean) param);
	}
	
	public void onInsertDone(final Boolean result) {
		if (this.existsCheck.saveCallback.syncWithServer && Boolean.TRUE.equals(result)) {
			this.existsCheck.saveCallback.activity.foodId = this.existsCheck.saveCallback.data.getId();
		}
		this.existsCheck.saveCallback.finishSave();
	}
}
