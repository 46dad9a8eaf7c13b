/*
 * Defines the barcode table's name, its three column names, the SQL that creates it, and the
 * position of each column in the name array.
 */
package org.calnenia.ccnf.common.io.database.tableproperties;

public interface IBarcodeTableProperties {

	String TABLE_NAME = "barcodeentry";

	String[] DB_COLUMNS = new String[] {
		"ean",		// String
		"foodId",		// Integer
		"uploaded" // Integer
	};

	/**
	 * Builds "CREATE TABLE barcodeentry (ean VARCHAR, foodId INTEGER, uploaded INTEGER);" from the
	 * array.
	 */
	String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME + " ("
		+ DB_COLUMNS[0] + " VARCHAR, "
		+ DB_COLUMNS[1] + " INTEGER, "
		+ DB_COLUMNS[2] + " INTEGER);";

	int INDEX_EAN = 0;
	int INDEX_FOOD_ID = 1;
	int INDEX_UPLOAD_FOOD_ID = 2;
}
