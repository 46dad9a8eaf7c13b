package org.calnenia.ccnf.common.io.database;

/**
 * The table used to store favorite entries.
 * <p>
 * <code><pre>
 *  CREATE TABLE favoriteentry (foodid INTEGER);
 * </pre></code>
 * </p>
 */
interface IFavoriteTableProperties {
	String TABLE_NAME = "favoriteentry";
	String[] DB_COLUMNS = {"foodid"};
	/**
	 * This table has a single column and no key, so the same food id can be stored twice.
	 */
	String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + DB_COLUMNS[0] + " INTEGER);";

	/** 0 */
	int INDEX_ASSOCIATED_ID = 0;

}
