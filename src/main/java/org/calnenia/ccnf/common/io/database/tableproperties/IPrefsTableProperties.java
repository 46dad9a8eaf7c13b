/*
 * Defines a key-value table with an auto-incrementing _id primary key. Both key and value are
 * stored as VARCHAR, so any non-text value has to be stored as a string.
 */
package org.calnenia.ccnf.common.io.database.tableproperties;

public interface IPrefsTableProperties {

    String TABLE_NAME = "prefsentry";

    int INDEX_ID = 0;
    int INDEX_KEY = 1;
    int INDEX_VALUE = 2;

    String[] DB_COLUMNS = { "_id", "key", "value" };

    String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" + DB_COLUMNS[INDEX_ID] + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DB_COLUMNS[INDEX_KEY] + " VARCHAR, " + DB_COLUMNS[INDEX_VALUE] + " VARCHAR);";

}
