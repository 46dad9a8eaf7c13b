/*
 * Describes the one-column favorites table, which stores only food ids.
 */
package org.calnenia.ccnf.common.io.database.tableproperties;

public interface IFavoriteTableProperties {
	
	String TABLE_NAME = "favoriteentry";
	String[] DB_COLUMNS = { "foodid" }; // Integer
	
	String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + DB_COLUMNS[0] + " INTEGER);";
	
	/**
	 * Position 0 of DB_COLUMNS, the "foodid" column.
	 */
	int INDEX_ASSOCIATED_ID = 0;

}
