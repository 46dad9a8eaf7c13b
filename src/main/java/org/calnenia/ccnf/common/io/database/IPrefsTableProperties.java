package org.calnenia.ccnf.common.io.database;

/**
 * The interface {@link IPrefsTableProperties} defines constants and convenience methods for the DB table containing
 * preferences.
 */
interface IPrefsTableProperties {

	/**
	 * {@value} {@link String}
	 */
	String TABLE_NAME = "prefsentry";

	/**
	 * {@value}
	 */
	int INDEX_ID = 0;

	/**
	 * {@value}
	 */
	int INDEX_KEY = 1;

	/**
	 * {@value}
	 */
	int INDEX_VALUE = 2;

	/**
	 * {@link String}array used in init methods for example
	 */
	String[] DB_COLUMNS = { "_id", "key", "value" };

	/**
	 * Used in on Create callback.
	 */
	String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + DB_COLUMNS[INDEX_ID] + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DB_COLUMNS[INDEX_KEY] + " VARCHAR, "
			+ DB_COLUMNS[INDEX_VALUE] + " VARCHAR);";

}
