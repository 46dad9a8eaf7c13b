package org.calnenia.android.common.dataaccess.error;

import android.content.Context;

/**
 * Represents errors which can occur due to connections and other data access processes.
 */
public interface IDataAccessError {
	/**
	 * Returns a short description of the error.
	 * 
	 * @param context
	 *            Context
	 * @return short description of the error
	 */
	String getDescription(final Context context);

	/**
	 * Returns a recommended strategy for resolving the error.
	 * 
	 * @return resolve strategy
	 */
	DataAccessErrorResolveStrategy getResolveStrategy();

	/**
	 * Returns the error category.
	 * 
	 * @return the error category
	 */
	DataAccessErrorCategories getCategory();

	/**
	 * Object already provides toString, so this redeclaration does not force implementations to
	 * override it.
	 */
	@Override
	String toString();
}
