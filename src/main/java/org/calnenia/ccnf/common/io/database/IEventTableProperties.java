package org.calnenia.ccnf.common.io.database;

/**
 * The table used to store event entries.
 * <p>
 * <code><pre>
 *  CREATE TABLE evententry (
 *                _id INTEGER PRIMARY KEY AUTOINCREMENT,
 *                eventTypeId INTEGER,
 *                date INTEGER,
 *                runStateId INTEGER,
 *                targetWeight INTEGER,
 *                targetDate INTEGER,
 *                basicEnergyNeeds INTEGER,
 *                jobActivityEnergy INTEGER,
 *                femaleCondition INTEGER);
 * </pre></code>
 * </p>
 */
interface IEventTableProperties {
	String TABLE_NAME = "evententry";
	/**
	 * Names and INDEX_* constants must stay in step. Add a new column at the end as index 9 so
	 * existing indices keep their meaning.
	 */
	String[] DB_COLUMNS = {"_id", "eventTypeId", "date", "runStateId", "targetWeight", "targetDate",
			"basicEnergyNeeds", "jobActivityEnergy", "femaleCondition"};
	/**
	 * All nine columns are INTEGER, including date and targetDate, and only _id autoincrements.
	 */
	String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + DB_COLUMNS[0]
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + DB_COLUMNS[1] + " INTEGER, " + DB_COLUMNS[2] + " INTEGER, "
			+ DB_COLUMNS[3] + " INTEGER, " + DB_COLUMNS[4] + " INTEGER, " + DB_COLUMNS[5] + " INTEGER, "
			+ DB_COLUMNS[6] + " INTEGER, " + DB_COLUMNS[7] + " INTEGER, " + DB_COLUMNS[8] + " INTEGER);";

	/** 0 */
	int INDEX_ID = 0;
	/** 1 */
	int INDEX_EVENT_TYPE_ID = 1;
	/** 2 */
	int INDEX_DATE = 2;
	/** 3 */
	int INDEX_RUN_STATE_ID = 3;
	/** 4 */
	int INDEX_TARGET_WEIGHT = 4;
	/** 5 */
	int INDEX_TARGET_DATE = 5;
	/** 6 */
	int INDEX_BASIC_ENERGY_NEEDS = 6;
	/** 7 */
	int INDEX_JOB_ACTIVITY_ENERGY = 7;
	/** 8 */
	int INDEX_FEMALE_CONDITION = 8;

}
