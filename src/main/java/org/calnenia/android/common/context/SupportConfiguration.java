package org.calnenia.android.common.context;

import android.content.Context;

import org.calnenia.android.common.R;

/**
 * Support configuration of the app.
 * <p>
 * Per default, the app's support e-mail address is provided by the string resource <code>"calnenia_support_email"</code>.
 * <p>
 * If the app uses a remote server with its own support e-mail address, it can be returned by subclassing and overriding the
 * {@link #getRemoteServerSupportEMail(Context)} method.
 */
public class SupportConfiguration {
	/**
	 * Returns the app's support e-mail address.
	 * <p>
	 * Per default, the app's support e-mail address is provided by the string resource <code>"calnenia_support_email"</code>.
	 * 
	 * @param context
	 *            Context
	 * @return app's support e-mail address
	 * @throws IllegalArgumentException
	 *             if a required argument passed as a <code>null</code> value
	 */
	public String getAppSupportEMail(final Context context) {
		if(context == null)
			throw new IllegalArgumentException("context was null");
		// The ID comes from the common library's R class, so an app can supply its own value by
		// defining a string resource with the same name.
		return context.getString(R.string.calnenia_support_email);
	}

	/**
	 * If the app connects to a remote server, the support e-mail address for the remote server can be returned by this method when
	 * overridden in a subclass.
	 * <p>
	 * Per default, the support e-mail address of the remote server is not set at all (<code>null</code>).
	 * 
	 * @param context
	 *            Context
	 * @return support e-mail address of the app's remote server (<code>null</code> if there is none)
	 */
	public String getRemoteServerSupportEMail(final Context context) {
		// The context is unused in this default. Overrides may use it to read resources.
		return null; // by default, there is no remote server support mail address
	}
}
