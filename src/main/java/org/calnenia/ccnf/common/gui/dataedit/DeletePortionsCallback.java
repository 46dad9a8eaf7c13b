/*
 * Continues a recipe save after the portions delete. Whether the delete succeeds or fails, control
 * passes to the owning SaveRecipeCallback's exists check. A cancelled delete ends the save chain
 * here.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;

final class DeletePortionsCallback implements IDataAccessCallback {
	final SaveRecipeCallback saveCallback;
	
	DeletePortionsCallback(final SaveRecipeCallback saveCallback) {
		super();
		this.saveCallback = saveCallback;
	}
	
	@Override
	public void onSuccess(final Object param) {
		this.onVoidSuccess((Void) param);
	}
	
	public void onVoidSuccess(final Void param) {
		this.saveCallback.checkRecipeExists();
	}
	
	@Override
	public void onFailure(final IDataAccessError error) {
		// A failed delete does not stop the save. The exists check still runs, just as on success.
		this.saveCallback.checkRecipeExists();
	}
	
	@Override
	public void onCancelled() {
		// Do nothing
	}
	
	@Override
	public boolean callOnSuccessFromUiThread() {
		return false;
	}
}
