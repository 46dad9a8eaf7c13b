/*
 * Groups data access errors by their source, and each category holds a string resource that
 * getDescription resolves through the given Context into localized text.
 */
package org.calnenia.android.common.dataaccess.error;

import android.content.Context;

import org.calnenia.android.common.R;

/**
 * Enumeration of data access error categories.
 */
public enum DataAccessErrorCategories {
	LOCAL_DB(R.string.dataaccess_error_category_local_db),

	REMOTE_DB(R.string.dataaccess_error_category_remote_db),

	CONNECTION(R.string.dataaccess_error_category_connection),

	INTERNAL(R.string.dataaccess_error_category_internal);

	private final int descResId;

	private DataAccessErrorCategories(final int descResId) {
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
	 * Returns the constant name, for example "LOCAL_DB", and not the localized description.
	 */
	@Override
	public String toString() {
		return name();
	}
}
