package org.calnenia.ccnf.common.io.database.tableproperties;

/**
 * Definition of the database table storing sports favorites.
 *
 */
public interface ISportsFavoriteTableProperties {

	// Property definitions:
	
	/**
	 * <code>sportsfavoriteentry</code>.
	 */
	public static final String TABLE_NAME = "sportsfavoriteentry";

	/**
	 * <code>CREATE TABLE</code> statement.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
		+ IFavoriteTableProperties.DB_COLUMNS[0] + " INTEGER"
		+ ");";
	
	
}
