package org.calnenia.ccnf.common.io.database;

/**
 * The interface {@link ISportsCategoryTableProperties} defines constants and convenience methods for the DB table containing the
 * sport categories.
 */
interface ISportsCategoryTableProperties {
	
	/**
	 * {@value} {@link String}
	 */
	String TABLE_NAME = "sportscategoryentry";

	/**
	 * {@link String} used in onCreate callback for SQLiteDatabase.
	 */
	String CREATE_TABLE = buildCreateTable();
	
	/**
	 * Reuses the column names of ICategoryTableProperties, so its DB_COLUMNS must hold at least
	 * nine entries; fewer fails when CREATE_TABLE is initialized.
	 */
	private static String buildCreateTable() {
		final String[] columns = ICategoryTableProperties.DB_COLUMNS;
		// Entries past the ninth get no column.
		return "CREATE TABLE " + TABLE_NAME + " (" 
				+ columns[0] + " INTEGER, " + columns[1] + " INTEGER, "
				+ columns[2] + " VARCHAR, " + columns[3] + " VARCHAR, "
				+ columns[4] + " VARCHAR, " + columns[5] + " VARCHAR, " 
				+ columns[6] + " VARCHAR, " 
				+ columns[7] + " VARCHAR, " 
				+ columns[8] + " VARCHAR(1)"
				+ ");";

	}

}
