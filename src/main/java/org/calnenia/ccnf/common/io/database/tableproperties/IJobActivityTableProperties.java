/*
 * Defines the job activity table: five columns picked by the INDEX_ constants 0 to 4, with an
 * auto-incrementing _id primary key. The date and mood id are stored as INTEGER and the comment as
 * VARCHAR.
 */
package org.calnenia.ccnf.common.io.database.tableproperties;

public interface IJobActivityTableProperties {

    String TABLE_NAME = "jobactivityentry";

    int INDEX_ID = 0;
    int INDEX_JOB_ACTIVITY_RATE_ID = 1;
    int INDEX_DATE = 2;
    int INDEX_MOOD_ID = 3;
    int INDEX_COMMENT = 4;
    
    String[] DB_COLUMNS = { "_id", "jobActivityRateId", "date", "moodId", "comment" };

    String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " ("
            + DB_COLUMNS[INDEX_ID] + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DB_COLUMNS[INDEX_JOB_ACTIVITY_RATE_ID] + " INTEGER, "
            + DB_COLUMNS[INDEX_DATE] + " INTEGER, "
            + DB_COLUMNS[INDEX_MOOD_ID] + " INTEGER, "
            + DB_COLUMNS[INDEX_COMMENT] + " VARCHAR);";

}
