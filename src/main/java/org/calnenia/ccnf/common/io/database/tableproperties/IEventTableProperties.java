/*
 * Defines the event table: an auto-numbered id, an event type, a date, a run state, a target
 * weight and date, two energy figures and a female condition value, all INTEGER. The index
 * constants mirror the array order.
 */
package org.calnenia.ccnf.common.io.database.tableproperties;

public interface IEventTableProperties {

	String TABLE_NAME = "evententry";
    
	String[] DB_COLUMNS = {
		"_id",		// Integer
		"eventTypeId",		// Integer
		"date",				// Integer
		"runStateId",		// Integer
		"targetWeight",		// Integer
		"targetDate",		// Integer
		"basicEnergyNeeds", // Integer
		"jobActivityEnergy", // Integer
		"femaleCondition"  // Integer
	};

	String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME + " ("
		+ DB_COLUMNS[0] + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ DB_COLUMNS[1] + " INTEGER, "
		+ DB_COLUMNS[2] + " INTEGER, "
		+ DB_COLUMNS[3] + " INTEGER, "
		+ DB_COLUMNS[4] + " INTEGER, "
		+ DB_COLUMNS[5] + " INTEGER, "
		+ DB_COLUMNS[6] + " INTEGER, "
		+ DB_COLUMNS[7] + " INTEGER, "
		+ DB_COLUMNS[8] + " INTEGER);";

	/**
	 * Each constant is the position of its name in DB_COLUMNS; for example, INDEX_TARGET_DATE 5
	 * selects "targetDate".
	 */
	int INDEX_ID = 0;
	int INDEX_EVENT_TYPE_ID = 1;
	int INDEX_DATE = 2;
	int INDEX_RUN_STATE_ID = 3;
	int INDEX_TARGET_WEIGHT = 4;
	int INDEX_TARGET_DATE = 5;
	int INDEX_BASIC_ENERGY_NEEDS = 6;
	int INDEX_JOB_ACTIVITY_ENERGY = 7;
	int INDEX_FEMALE_CONDITION = 8;
	
}
