package org.calnenia.ccnf.common.io.database;

/**
 * {@link IJobActivityTableProperties} is the interface defining all properties the job activities DB table consists of.
 */
interface IJobActivityTableProperties {

	/**
	 * {@value} {@link String}
	 */
	String TABLE_NAME = "jobactivityentry";

	/**
	 * {@value}
	 */
	int INDEX_ID = 0;

	/**
	 * {@value}
	 */
	int INDEX_JOB_ACTIVITY_RATE_ID = 1;

	/**
	 * {@value}
	 */
	int INDEX_DATE = 2;

	/**
	 * {@value}
	 */
	int INDEX_MOOD_ID = 3;

	/**
	 * {@value}
	 */
	int INDEX_COMMENT = 4;

	/**
	 * {@link String}array used in init methods for example
	 */
	String[] DB_COLUMNS = { "_id", "jobActivityRateId", "date", "moodId", "comment" };

	/**
	 * Used in on Create callback.
	 */
	String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + DB_COLUMNS[INDEX_ID] + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ DB_COLUMNS[INDEX_JOB_ACTIVITY_RATE_ID] + " INTEGER, " + DB_COLUMNS[INDEX_DATE] + " INTEGER, "
			+ DB_COLUMNS[INDEX_MOOD_ID] + " INTEGER, " + DB_COLUMNS[INDEX_COMMENT] + " VARCHAR);";

}
