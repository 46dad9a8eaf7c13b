package org.calnenia.ccnf.common.io.database;

/**
 * The interface {@link ISportsFavoriteTableProperties} defines constants and convenience method for a DB table storing
 * ids for favorite sports.
 */
interface ISportsFavoriteTableProperties {

	/**
	 * {@value} {@link String}
	 */
	String TABLE_NAME = "sportsfavoriteentry";

	/**
	 * Single-column table reusing the first column name from IFavoriteTableProperties.
	 */
	String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + IFavoriteTableProperties.DB_COLUMNS[0]
			+ " INTEGER);";

}
