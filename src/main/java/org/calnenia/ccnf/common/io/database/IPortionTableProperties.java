package org.calnenia.ccnf.common.io.database;

/**
 * {@link IPortionTableProperties} is the interface defining all properties a portion DB table consists of.
 */
interface IPortionTableProperties {

	/**
	 * {@value} {@link String}
	 */
	String TABLE_NAME = "portionentry";

	/**
	 * {@value}
	 */
	int INDEX_ID = 0;

	/**
	 * {@value}
	 */
	int INDEX_FOOD_ID = 1;

	/**
	 * {@value}
	 */
	int INDEX_PORTION_FACTOR = 2;

	/**
	 * {@value}
	 */
	int INDEX_PREDEFINED_UNIT = 3;

	/**
	 * {@value}
	 */
	int INDEX_CUSTOM_UNIT = 4;

	/**
	 * {@value}
	 */
	int INDEX_WEIGHT_OR_VOLUME = 5;

	/**
	 * {@value} A property marking this portion as read only
	 */
	int INDEX_READ_ONLY = 6;

	/**
	 * {@value}
	 */
	int INDEX_EXTERNAL_ID = 7;

	/**
	 * {@link String}array used in init methods for example
	 */
	String[] DB_COLUMNS = { "_id", "foodId", "portionFactor", "predefinedUnit", "customUnit", "weightOrVolume", "readOnly", "externalId" };

	/**
	 * Used in on Create callback.
	 */
	String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + DB_COLUMNS[INDEX_ID] + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DB_COLUMNS[INDEX_FOOD_ID] + " INTEGER, "
			+ DB_COLUMNS[INDEX_PORTION_FACTOR] + " INTEGER, " + DB_COLUMNS[INDEX_PREDEFINED_UNIT] + " INTEGER, "
			+ DB_COLUMNS[INDEX_CUSTOM_UNIT] + " VARCHAR, " + DB_COLUMNS[INDEX_WEIGHT_OR_VOLUME] + " INTEGER, "
			+ DB_COLUMNS[INDEX_READ_ONLY] + " INTEGER, " + DB_COLUMNS[INDEX_EXTERNAL_ID] + " INTEGER);";

}
