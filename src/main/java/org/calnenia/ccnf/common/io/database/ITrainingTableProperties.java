package org.calnenia.ccnf.common.io.database;

/**
 * Contains the properties of the {@code trainingentry} table.
 */
interface ITrainingTableProperties {

    /**
     * The table name.
     */
    String TABLE_NAME = "trainingentry";
    /**
     * The _id index.
     */
    int INDEX_ID = 0;
    /**
     * The db column names.
     */
    String[] DB_COLUMNS = new String[] { "_id", "sportId", "duration", "individualKcal", "distance", "date", "changeDate", "comment", "externalId", "secServerStatus", "secServerSource" };

    /**
     * The sport id index.
     */
    int INDEX_SPORT_ID = 1;

    /**
     * The sport duration index.
     */
    int INDEX_DURATION = 2;

    /**
     * The sport individual kcal index.
     */
    int INDEX_INDIVIDUAL_KCAL = 3;

    /**
     * The sport distance index.
     */
    int INDEX_DISTANCE = 4;

    /**
     * The training entry date index.
     */
    int INDEX_DATE = 5;

    /**
     * The training entry change date index.
     */
    int INDEX_CHANGE_DATE = 6;

    /**
     * The training entry comment index.
     */
    int INDEX_COMMENT = 7;

    /**
     * The external id index.
     */
    int INDEX_EXTERNAL_ID = 8;

    /**
     * The secondary server status index.
     */
    int INDEX_SEC_SERVER_STATUS = 9;

    /**
     * The secondary server source index.
     */
    int INDEX_SEC_SERVER_SOURCE = 10;

    /**
     * The create sql statement.
     */
    String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" //
            + DB_COLUMNS[INDEX_ID] + " INTEGER PRIMARY KEY AUTOINCREMENT, " //
            + DB_COLUMNS[INDEX_SPORT_ID] + " INTEGER, " //
            + DB_COLUMNS[INDEX_DURATION] + " INTEGER, " //
            + DB_COLUMNS[INDEX_INDIVIDUAL_KCAL] + " INTEGER, " //
            + DB_COLUMNS[INDEX_DISTANCE] + " INTEGER, " //
            + DB_COLUMNS[INDEX_DATE] + " INTEGER, " //
            + DB_COLUMNS[INDEX_CHANGE_DATE] + " INTEGER, " //
            + DB_COLUMNS[INDEX_COMMENT] + " VARCHAR, " //
            + DB_COLUMNS[INDEX_EXTERNAL_ID] + " INTEGER, " //
            + DB_COLUMNS[INDEX_SEC_SERVER_STATUS] + " INTEGER, " //
            + DB_COLUMNS[INDEX_SEC_SERVER_SOURCE] + " INTEGER" //
            + ");";

}
