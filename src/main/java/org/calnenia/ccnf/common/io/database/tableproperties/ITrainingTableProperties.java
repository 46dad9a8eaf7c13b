package org.calnenia.ccnf.common.io.database.tableproperties;

/**
 * Definition of the database table storing training entries.
 *
 */
public interface ITrainingTableProperties {

	// Property definitions:
	
	/**
	 * <code>trainingentry</code>.
	 */
	public static final String TABLE_NAME = "trainingentry";

	/**
	 * <code>_id</code>.
	 */
	public static final int INDEX_ID = 0;
	
	/**
	 * <code>sportId</code>.
	 */
	public static final int INDEX_SPORT_ID = 1;
	
	/**
	 * <code>duration</code>.
	 */
	public static final int INDEX_DURATION = 2;
	
	/**
	 * <code>individualKcal</code>.
	 */
	public static final int INDEX_INDIVIDUAL_KCAL = 3;
	
	/**
	 * <code>distance</code>.
	 */
	public static final int INDEX_DISTANCE = 4;
	
	/**
	 * <code>date</code>.
	 */
	public static final int INDEX_DATE = 5;
	
	/**
	 * <code>changeDate</code>.
	 */
	public static final int INDEX_CHANGE_DATE = 6;
	
	/**
	 * <code>comment</code>.
	 */
	public static final int INDEX_COMMENT = 7;
	
	/**
	 * <code>externalId</code>.
	 */
	public static final int INDEX_EXTERNAL_ID = 8;
	
	/**
	 * <code>secServerStatus</code>.
	 */
	public static final int INDEX_SEC_SERVER_STATUS = 9;

	/**
	 * <code>secServerSource</code>.
	 */
	public static final int INDEX_SEC_SERVER_SOURCE = 10;
	
	/**
	 * All database columns in a single list.
	 */
	public static final String[] DB_COLUMNS = new String[] {
		"_id",
		"sportId",
		"duration",
		"individualKcal",
		"distance",
		"date",
		"changeDate",
		"comment",
		"externalId",
		"secServerStatus",
		"secServerSource"
	};
	
	/**
	 * <code>CREATE TABLE</code> statement.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
		+ DB_COLUMNS[INDEX_ID] + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ DB_COLUMNS[INDEX_SPORT_ID] + " INTEGER, "
		+ DB_COLUMNS[INDEX_DURATION] + " INTEGER, "
		+ DB_COLUMNS[INDEX_INDIVIDUAL_KCAL] + " INTEGER, "
		+ DB_COLUMNS[INDEX_DISTANCE] + " INTEGER, "
		+ DB_COLUMNS[INDEX_DATE] + " INTEGER, "
		+ DB_COLUMNS[INDEX_CHANGE_DATE] + " INTEGER, "
		+ DB_COLUMNS[INDEX_COMMENT] + " VARCHAR, "
		+ DB_COLUMNS[INDEX_EXTERNAL_ID] + " INTEGER, "
		+ DB_COLUMNS[INDEX_SEC_SERVER_STATUS] + " INTEGER, "
		+ DB_COLUMNS[INDEX_SEC_SERVER_SOURCE] + " INTEGER"
		+ ");";
	
	
}
