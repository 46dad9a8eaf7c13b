/*
 * Handles completion of an update to an existing recipe record, delivered on the UI thread, by
 * running the owning SaveRecipeCallback's finishSave. Unlike the insert path, it never changes the
 * activity's foodId. Errors go to the activity's handler, and cancellation ends the save.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;

final class UpdateRecipeCallback implements IDataAccessCallback {
	private final ExistsCheckCallback existsCheck;
	
	UpdateRecipeCallback(final ExistsCheckCallback existsCheck) {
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
		onUpdateDone((Void) param);
	}
	
	public void onUpdateDone(final Void param) {
		this.existsCheck.saveCallback.finishSave();
	}
}
