package org.calnenia.android.common.dataaccess;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.context.SupportConfiguration;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;

/**
 * Default data access callback which passes failures to the activity's data access error handling.
 * 
 * @param <T>
 *            Result type
 */
public class DefaultDataAccessCallbackWithErrorCheck<T> implements IDataAccessCallback<T> {
	private final AbstractCalneNiaActivity<?> activity;
	private final SupportConfiguration supportConfig;

	/**
	 * Constructor.
	 * 
	 * @param activity
	 *            Activity
	 * @param supportConfig
	 *            Support configuration
	 * @throws IllegalArgumentException
	 *             if a required argument passed as a <code>null</code> value
	 */
	public DefaultDataAccessCallbackWithErrorCheck(final AbstractCalneNiaActivity<?> activity, final SupportConfiguration supportConfig) {
		super();
		if(activity == null)
			throw new IllegalArgumentException("activity was null");
		if(supportConfig == null)
			throw new IllegalArgumentException("supportConfig was null");
		this.activity = activity;
		this.supportConfig = supportConfig;
	}

	/** {@inheritDoc} */
	@Override
	public void onFailure(final IDataAccessError error) {
		// Errors arriving after the activity has started finishing are dropped and not shown.
		if(!this.activity.isFinishing())
			this.activity.handleDataAccessError(error, this.supportConfig);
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
		// onSuccess does nothing here, so there is no reason to deliver it on the UI thread. A
		// subclass that uses results should reconsider this.
		return false;
	}
}
