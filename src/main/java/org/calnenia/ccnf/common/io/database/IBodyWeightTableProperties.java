package org.calnenia.ccnf.common.io.database;

/**
 * The table used to store body weight entries.
 * <p>
 * <code><pre>
 *  CREATE TABLE weightentry (
 *                _id INTEGER PRIMARY KEY AUTOINCREMENT, 
 *                weight INTEGER,
 *                bodyfat INTEGER,
 *                date INTEGER, 
 *                bmi INTEGER, 
 *                comment VARCHAR, 
 *                muscles INTEGER, 
 *                water INTEGER, 
 *                hip INTEGER, 
 *                waist INTEGER, 
 *                secServerStatus INTEGER, 
 *                secServerSource INTEGER, 
 *                chest INTEGER, 
 *                underbust INTEGER, 
 *                upperarm INTEGER, 
 *                thigh INTEGER, 
 *                knee INTEGER, 
 *                calf INTEGER);
 * </pre></code>
 * </p>
 */
interface IBodyWeightTableProperties {
	String TABLE_NAME = "weightentry";
	/**
	 * The position of each name is its cursor index, so "weight" second means INDEX_WEIGHT is 1.
	 * Add new columns at the end, because inserting one shifts every later INDEX_* constant below.
	 */
	String[] DB_COLUMNS = {"_id", "weight", "bodyfat", "date", "bmi", "comment", "muscles", "water", "hip", "waist",
			"secServerStatus", "secServerSource", "chest", "underbust", "upperarm", "thigh", "knee", "calf"};
	/**
	 * The SQL is built from DB_COLUMNS positions and must agree with the Javadoc schema. Only
	 * "comment" (index 5) is VARCHAR and all others are INTEGER. _id autoincrements, so inserts
	 * may leave it out.
	 */
	String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + DB_COLUMNS[0]
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + DB_COLUMNS[1] + " INTEGER, " + DB_COLUMNS[2] + " INTEGER, "
			+ DB_COLUMNS[3] + " INTEGER, " + DB_COLUMNS[4] + " INTEGER, " + DB_COLUMNS[5] + " VARCHAR, "
			+ DB_COLUMNS[6] + " INTEGER, " + DB_COLUMNS[7] + " INTEGER, " + DB_COLUMNS[8] + " INTEGER, "
			+ DB_COLUMNS[9] + " INTEGER, " + DB_COLUMNS[10] + " INTEGER, " + DB_COLUMNS[11] + " INTEGER, "
			+ DB_COLUMNS[12] + " INTEGER, " + DB_COLUMNS[13] + " INTEGER, " + DB_COLUMNS[14] + " INTEGER, "
			+ DB_COLUMNS[15] + " INTEGER, " + DB_COLUMNS[16] + " INTEGER, " + DB_COLUMNS[17] + " INTEGER);";

	/** 0 */
	int INDEX_ID = 0;
	/** 1 */
	int INDEX_WEIGHT = 1;
	/** 2 */
	int INDEX_BODYFAT = 2;
	/** 3 */
	int INDEX_DATE = 3;
	/** 4 */
	int INDEX_BMI = 4;
	/** 5 */
	int INDEX_COMMENT = 5;
	/** 6 */
	int INDEX_MUSCLES = 6;
	/** 7 */
	int INDEX_WATER = 7;

	/** 8 */
	int INDEX_HIP = 8;
	/** 9 */
	int INDEX_WAIST = 9;
	/** 10 */
	int INDEX_SEC_SERVER_STATUS = 10;
	/** 11 */
	int INDEX_SEC_SERVER_SOURCE = 11;

	/** 12 */
	int INDEX_CHEST = 12;
	/** 13 */
	int INDEX_UNDERBUST = 13;
	/** 14 */
	int INDEX_UPPERARM = 14;
	/** 15 */
	int INDEX_THIGH = 15;
	/** 16 */
	int INDEX_KNEE = 16;
	/** 17 */
	int INDEX_CALF = 17;

}
