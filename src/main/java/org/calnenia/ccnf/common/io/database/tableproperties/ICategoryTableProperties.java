/*
 * Describes the category table: a numeric id and parent id, names in several languages, an image
 * name and a one-character amount type. The CREATE statement and the index constants are derived
 * from the column order.
 */
package org.calnenia.ccnf.common.io.database.tableproperties;

public interface ICategoryTableProperties {

	String TABLE_NAME = "categoryentry";
	
	String[] DB_COLUMNS = {
		"id",			// INT
		"parentId",		// INT
		"name",			// String
		"nameDe",		// String
		"imageName",	// String
		"nameEs",       // String
		"nameIt",       // String
		"nameFr",       // String
		"amountType"	// String(1)
	};
	
	String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME + " ("
		+ DB_COLUMNS[0] + " INTEGER, "
		+ DB_COLUMNS[1] + " INTEGER, "
		+ DB_COLUMNS[2] + " VARCHAR, "
		+ DB_COLUMNS[3] + " VARCHAR, "
		+ DB_COLUMNS[4] + " VARCHAR, "
		+ DB_COLUMNS[5] + " VARCHAR, "
		+ DB_COLUMNS[6] + " VARCHAR, "
		+ DB_COLUMNS[7] + " VARCHAR, "
		+ DB_COLUMNS[8] + " VARCHAR(1));";
		
	int INDEX_ID = 0;
	int INDEX_PARENT_ID = 1;
	/**
	 * Maps to the plain "name" column at position 2.
	 */
	int INDEX_NAME_EN = 2;
	int INDEX_NAME_DE = 3;
	int INDEX_IMAGE_NAME = 4;
	int INDEX_NAME_ES = 5;
	int INDEX_NAME_IT = 6;
	int INDEX_NAME_FR = 7;
	int INDEX_AMOUNT_TYPE = 8;
}
