/*
 * Lists the actions that can be recommended to the user for a data access error, and each action
 * holds a string resource that getDescription turns into localized text through the given Context.
 */
package org.calnenia.android.common.dataaccess.error;

import android.content.Context;

import org.calnenia.android.common.R;

/**
 * Enumeration of data access error resolve strategies.
 */
public enum DataAccessErrorResolveStrategy {
	/**
	 * Even the absence of a strategy has its own description resource, so getDescription always
	 * resolves to some text.
	 */
	NONE(R.string.dataaccess_error_resolve_none),

	CHECK_CREDENTIALS(R.string.dataaccess_error_resolve_credentials),

	RETRY_LATER(R.string.dataaccess_error_resolve_retry),

	UPDATE_APP(R.string.dataaccess_error_resolve_update),

	RESTART_DEVICE(R.string.dataaccess_error_resolve_restart),

	CONTACT_APP_SUPPORT(R.string.dataaccess_error_resolve_support_app),

	CONTACT_REMOTE_SERVER_SUPPORT(R.string.dataaccess_error_resolve_support_server),

	CONTACT_CARRIER_SUPPORT(R.string.dataaccess_error_resolve_support_carrier),

	RESTART_APP_AND_LOGIN(R.string.dataaccess_error_resolve_relogin),

	CHECK_CONNECTION_SETTINGS(R.string.dataaccess_error_resolve_connection_settings);

	private final int descResId;

	private DataAccessErrorResolveStrategy(final int descResId) {
		this.descResId = descResId;
	}

	/**
	 * A null context fails early with IllegalArgumentException.
	 */
	public String getDescription(final Context context) {
		if(context == null)
			throw new IllegalArgumentException("context was null");
		return context.getString(this.descResId);
	}

	/**
	 * Returns the constant name, for example "RETRY_LATER", and not the localized description.
	 */
	@Override
	public String toString() {
		return name();
	}
}
