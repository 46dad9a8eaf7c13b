/*
 * Names the brand table, its two columns and the statement that creates it.
 */
package org.calnenia.ccnf.common.io.database.tableproperties;

public interface IBrandTableProperties {

	String TABLE_NAME = "brandentry";

	String[] DB_COLUMNS = new String[] {
		"_id",		// Integer
		"name"		// String
	};

	/**
	 * Here _id is a plain INTEGER with no key constraint, so ids are stored exactly as supplied.
	 */
	String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME + " ("
		+ DB_COLUMNS[0] + " INTEGER, "
		+ DB_COLUMNS[1] + " VARCHAR);";

	int INDEX_ID = 0;
	int INDEX_NAME = 1;
}
