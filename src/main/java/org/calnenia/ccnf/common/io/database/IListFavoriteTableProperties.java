package org.calnenia.ccnf.common.io.database;

/**
 * The interface {@link IListFavoriteTableProperties} defines constants and convenience method for a combined database
 * table storing ids for favorite foods and sports (by just adding one column with the ids).
 */
interface IListFavoriteTableProperties {

	/**
	 * {@value} {@link String}
	 */
	String TABLE_NAME = "listfavoriteentry";

	/**
	 * {@link String} used in onCreate callback to create the table.
	 */
	String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + IFavoriteTableProperties.DB_COLUMNS[0]
			+ " INTEGER);";

}
