package org.calnenia.ccnf.common.io.database;

/**
 * The table used to store brand entries.
 * <p>
 * <code><pre>
 *  CREATE TABLE brandentry (
 *                  _id INTEGER, 
 *                  name VARCHAR);
 * </pre></code>
 * </p>
 */
interface IBrandTableProperties {
	String TABLE_NAME = "brandentry";
	String[] DB_COLUMNS = {"_id", "name"};
	/**
	 * Unlike most tables here, _id is a plain INTEGER with no primary key, so the schema does not
	 * reject duplicate ids.
	 */
	String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + DB_COLUMNS[0] + " INTEGER, " + DB_COLUMNS[1]
			+ " VARCHAR);";

	/** 0 */
	int INDEX_ID = 0;
	/** 1 */
	int INDEX_NAME = 1;

}
