package org.calnenia.ccnf.common.io.database;

/**
 * The interface {@link IPhoneticCodeTablesProperties} defines constants and convenience methods for the tables storing
 * phonetic codes.
 */
public interface IPhoneticCodeTablesProperties {

	/**
	 * The statement is built as prefix + table name + CREATE_TABLE_SUFFIX, so every phonetic code
	 * table gets the same four columns.
	 */
	public static final String CREATE_TABLE_PREFIX = "CREATE TABLE ";
	
	/**
	 * {@value}
	 */
	public static final int INDEX_ASSOCIATED_ID = 0;

	/**
	 * {@value}
	 */
	public static final int INDEX_APP_LOCALE = 1;
	
	/**
	 * {@value} used to store codes to be used in fuzzy search
	 */
	public static final int INDEX_CODE = 2;

	/**
	 * {@value} used to store the position of the word in the list of words for multiple word names
	 */
	public static final int INDEX_WORD_POSITION = 3;
	
	/**
	 * {@link String} array with the column names of the tables.
	 */
	public static final String[] DB_COLUMNS = { "foodid", "appLocale", "code", "position" };
	
	/**
	 * Columns follow the DB_COLUMNS order; the leading space separates them from the table name.
	 */
	public static final String CREATE_TABLE_SUFFIX = " (" + DB_COLUMNS[INDEX_ASSOCIATED_ID] + " INTEGER, " + 
			DB_COLUMNS[INDEX_APP_LOCALE] + " VARCHAR, "			 +
			DB_COLUMNS[INDEX_CODE] + " VARCHAR, "			 +
			DB_COLUMNS[INDEX_WORD_POSITION] + " INTEGER" +
					");";
	
	// fuzzy search related parameters
	/**
	 * {@value}
	 */
	public static final int MIN_NAME_LENGTH_FOR_FUZZY_SEARCH = 2;
	
	/**
	 * Each character, including the leading space, is one delimiter.
	 */
	public static final String FOOD_NAME_DELIMITERS = " /+-()[]{}.,;&";
}
