/*
 * Holds the name and CREATE TABLE statement of the sports category table, which takes its column
 * names from the first nine entries of ICategoryTableProperties.DB_COLUMNS.
 */
package org.calnenia.ccnf.common.io.database.tableproperties;

/**
 * Definition of the database table storing sports categories.
 *
 */
public interface ISportsCategoryTableProperties {

	// Property definitions:
	
	/**
	 * <code>sportscategoryentry</code>.
	 */
	public static final String TABLE_NAME = "sportscategoryentry";

	/**
	 * <code>CREATE TABLE</code> statement.
	 */
	public static final String CREATE_TABLE = buildCreateTable();
	/**
	 * Lists the columns in array order: the first two as INTEGER, the last as VARCHAR(1) and the
	 * rest as VARCHAR. DB_COLUMNS needs at least nine entries, or initialising the interface
	 * fails.
	 */
	private static String buildCreateTable() {
		return ("CREATE TABLE " + TABLE_NAME + " ("
				+ ICategoryTableProperties.DB_COLUMNS[0] + " INTEGER, "
				+ ICategoryTableProperties.DB_COLUMNS[1] + " INTEGER, "
				+ ICategoryTableProperties.DB_COLUMNS[2] + " VARCHAR, "
				+ ICategoryTableProperties.DB_COLUMNS[3] + " VARCHAR, "
				+ ICategoryTableProperties.DB_COLUMNS[4] + " VARCHAR, "
				+ ICategoryTableProperties.DB_COLUMNS[5] + " VARCHAR, "
				+ ICategoryTableProperties.DB_COLUMNS[6] + " VARCHAR, "
				+ ICategoryTableProperties.DB_COLUMNS[7] + " VARCHAR, "
				+ ICategoryTableProperties.DB_COLUMNS[8] + " VARCHAR(1)"
				+ ");");
	}
	
	
}
