package org.calnenia.android.common.dataaccess;

import org.calnenia.android.common.dataaccess.error.IDataAccessError;

/**
 * Callback interface for data access actions.
 * 
 * @param <T>
 *            Result type
 */
public interface IDataAccessCallback<T> {
	/**
	 * Callback on success.
	 * 
	 * @param result
	 *            Result of the action (maybe <code>null</code>, depending on the implementation of the called method)
	 */
	void onSuccess(final T result);

	/**
	 * Callback on failure.
	 * 
	 * @param error
	 *            Error
	 */
	void onFailure(final IDataAccessError error);

	/**
	 * Callback on cancellation.
	 */
	void onCancelled();

	/**
	 * Returns whether {@link #onSuccess(Object)} should be called from the UI thread.
	 * 
	 * @return whether {@link #onSuccess(Object)} should be called from the UI thread
	 */
	boolean callOnSuccessFromUiThread();
}
