package org.calnenia.ccnf.common.io.database;

/**
 * The table used to store consumption entries.
 * <p>
 * <code><pre>
 *  CREATE TABLE daycounterentry (
 *                _id INTEGER PRIMARY KEY AUTOINCREMENT,
 *                amount INTEGER,
 *                foodId INTEGER,
 *                date INTEGER,
 *                changeDate INTEGER,
 *                externalId INTEGER,
 *                isFood INTEGER,
 *                comment VARCHAR);
 * </pre></code>
 * </p>
 */
// CHECKSTYLE IGNORE InterfaceFanOut FOR NEXT 1 LINE
interface IConsumptionTableProperties {
	String TABLE_NAME = "daycounterentry";
	/**
	 * This order fixes the INDEX_* constants below. "comment" is last and is the only text column,
	 * so a new column appended here becomes index 8.
	 */
	String[] DB_COLUMNS = {"_id", "amount", "foodId", "date", "changeDate", "externalId", "isFood", "comment"};
	/**
	 * _id autoincrements. foodId, externalId and the isFood flag are all INTEGER, so the flag is
	 * stored as a number.
	 */
	String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + DB_COLUMNS[0]
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + DB_COLUMNS[1] + " INTEGER, " + DB_COLUMNS[2] + " INTEGER, "
			+ DB_COLUMNS[3] + " INTEGER, " + DB_COLUMNS[4] + " INTEGER, " + DB_COLUMNS[5] + " INTEGER, "
			+ DB_COLUMNS[6] + " INTEGER, " + DB_COLUMNS[7] + " VARCHAR);";

	/** 0 */
	int INDEX_ID = 0;
	/** 1 */
	int INDEX_AMOUNT = 1;
	/** 2 */
	int INDEX_FOOD_ID = 2;
	/** 3 */
	int INDEX_DATE = 3;
	/** 4 */
	int INDEX_CHANGE_DATE = 4;
	/** 5 */
	int INDEX_EXTERNAL_ID = 5;
	/** 6 */
	int INDEX_IS_FOOD_FLAG = 6;
	/** 7 */
	int INDEX_COMMENT = 7;

}
