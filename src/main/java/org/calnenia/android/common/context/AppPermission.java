package org.calnenia.android.common.context;

import android.content.Context;

/**
 * Permission specification of the app. Permissions indicate what additional information the app needs.
 */
public class AppPermission {
	private final String permission;
	private final boolean mandatory;
	private final int descResId;

	/**
	 * Constructs a new instance.
	 * 
	 * @param permission
	 *            The permission
	 * @param mandatory
	 *            Whether the permission is mandatory
	 * @param descResId
	 *            The description resource ID
	 * @throws IllegalArgumentException
	 *             if the permission is <code>null</code> or the description resource ID is 0
	 */
	public AppPermission(final String permission, final boolean mandatory, final int descResId) {
		// A null permission is rejected here, so getPermission never returns null.
		if(permission == null)
			throw new IllegalArgumentException("permission was null");
		// Zero is rejected because getDescription passes this ID straight to Context.getString,
		// and 0 is never a valid Android resource ID.
		if(descResId == 0)
			throw new IllegalArgumentException("descResId was 0");
		this.permission = permission;
		this.mandatory = mandatory;
		this.descResId = descResId;
	}

	/**
	 * Returns the description of the permission.
	 * 
	 * @param context
	 *            Context
	 * @return The description of the permission
	 * @throws IllegalArgumentException
	 *             if a required argument passed as a <code>null</code> value
	 */
	public String getDescription(final Context context) {
		if(context == null)
			throw new IllegalArgumentException("context was null");
		return context.getString(this.descResId);
	}

	/**
	 * @return the permission
	 */
	public String getPermission() {
		return this.permission;
	}

	/**
	 * @return whether the permission is mandatory
	 */
	public boolean isMandatory() {
		return this.mandatory;
	}
}
