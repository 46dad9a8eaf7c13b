/*
 * Holds the schema of the body weight table: its name, the ordered list of 18 column names, the
 * CREATE statement built from that list, and one index constant per column. Both the statement and
 * the constants depend on the array order. A new column therefore needs a name appended to the
 * array, a matching type clause, and a new index, all added together.
 */
package org.calnenia.ccnf.common.io.database.tableproperties;

public interface IBodyWeightTableProperties {

	String TABLE_NAME = "weightentry";
	
	String[] DB_COLUMNS = new String[] {
		"_id",		// Integer
		"weight",		// Integer
		"bodyfat",		// Integer
		"date",			// Integer
		"bmi",			// Integer
		"comment",		// String
		"muscles",		// Integer
		"water",		// Integer
		"hip",			// Integer
		"waist",		// Integer
		"secServerStatus",	// Integer
		"secServerSource", // Integer
		"chest",		// Integer
		"underbust",	// Integer
		"upperarm",		// Integer
		"thigh",		// Integer
		"knee",			// Integer
		"calf"			// Integer
	};
	
	/**
	 * Column 0 is an auto-incrementing primary key, so rows get their id from the database. Only
	 * column 5 is text; every other column is INTEGER.
	 */
	String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME + " ("
		+ DB_COLUMNS[0] + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ DB_COLUMNS[1] + " INTEGER, "
		+ DB_COLUMNS[2] + " INTEGER, "
		+ DB_COLUMNS[3] + " INTEGER, "
		+ DB_COLUMNS[4] + " INTEGER, "
		+ DB_COLUMNS[5] + " VARCHAR, "
		+ DB_COLUMNS[6] + " INTEGER, "
		+ DB_COLUMNS[7] + " INTEGER, "
		+ DB_COLUMNS[8] + " INTEGER, "
		+ DB_COLUMNS[9] + " INTEGER, "
		+ DB_COLUMNS[10] + " INTEGER, "
		+ DB_COLUMNS[11] + " INTEGER, "
		+ DB_COLUMNS[12] + " INTEGER, "
		+ DB_COLUMNS[13] + " INTEGER, "
		+ DB_COLUMNS[14] + " INTEGER, "
		+ DB_COLUMNS[15] + " INTEGER, "
		+ DB_COLUMNS[16] + " INTEGER, "
		+ DB_COLUMNS[17] + " INTEGER);";
	
	/**
	 * Each constant equals the position of its name in DB_COLUMNS. For example, INDEX_WAIST 9
	 * selects "waist" and INDEX_CALF 17 selects the last entry.
	 */
	int INDEX_ID = 0;
	int INDEX_WEIGHT = 1;
	int INDEX_BODYFAT = 2;
	int INDEX_DATE = 3;
	int INDEX_BMI = 4;
	int INDEX_COMMENT = 5;
	int INDEX_MUSCLES = 6;
	int INDEX_WATER = 7;
	int INDEX_HIP = 8;
	int INDEX_WAIST = 9;
	int INDEX_SEC_SERVER_STATUS = 10;
	int INDEX_SEC_SERVER_SOURCE = 11;
	int INDEX_CHEST = 12;
	int INDEX_UNDERBUST = 13;
	int INDEX_UPPERARM = 14;
	int INDEX_THIGH = 15;
	int INDEX_KNEE = 16;
	int INDEX_CALF = 17;
    
}
