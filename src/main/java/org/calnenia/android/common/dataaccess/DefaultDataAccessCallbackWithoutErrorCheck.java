package org.calnenia.android.common.dataaccess;

import org.calnenia.android.common.dataaccess.error.IDataAccessError;

/**
 * Default data access callback which ignores all results, failures and cancellations.
 * 
 * @param <T>
 *            Result type
 */
public class DefaultDataAccessCallbackWithoutErrorCheck<T> implements IDataAccessCallback<T> {
	/** {@inheritDoc} */
	@Override
	public void onFailure(final IDataAccessError error) {
		// do nothing
	}

	/** {@inheritDoc} */
	@Override
	public void onSuccess(final T result) {
		// do nothing
	}

	/** {@inheritDoc} */
	@Override
	public void onCancelled() {
		// do nothing
	}

	/** {@inheritDoc} */
	@Override
	public boolean callOnSuccessFromUiThread() {
		// Every callback is a no-op, so success never needs to be delivered on the UI thread.
		return false;
	}
}
