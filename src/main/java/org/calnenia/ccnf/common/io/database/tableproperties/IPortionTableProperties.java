/*
 * Defines the portion table: eight columns selected in order by the INDEX_ constants 0 to 7, with
 * an auto-incrementing _id primary key. Each row refers to a food through foodId. Only customUnit
 * is text; the factor, unit, weight-or-volume, read-only and external id values are all INTEGER.
 */
package org.calnenia.ccnf.common.io.database.tableproperties;

public interface IPortionTableProperties {

    String TABLE_NAME = "portionentry";

    int INDEX_ID = 0;
    int INDEX_FOOD_ID = 1;
    int INDEX_PORTION_FACTOR = 2;
    int INDEX_PREDEFINED_UNIT = 3;
    int INDEX_CUSTOM_UNIT = 4;
    int INDEX_WEIGHT_OR_VOLUME = 5;
    int INDEX_READ_ONLY = 6;
    int INDEX_EXTERNAL_ID = 7;

    /**
     * Position i matches the constant with value i; for example, INDEX_CUSTOM_UNIT = 4 gives
     * "customUnit".
     */
    String[] DB_COLUMNS =
            { "_id", "foodId", "portionFactor", "predefinedUnit", "customUnit", "weightOrVolume", "readOnly", "externalId" };

    String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" + DB_COLUMNS[INDEX_ID] + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DB_COLUMNS[INDEX_FOOD_ID] + " INTEGER, " + DB_COLUMNS[INDEX_PORTION_FACTOR] + " INTEGER, "
                    + DB_COLUMNS[INDEX_PREDEFINED_UNIT] + " INTEGER, " + DB_COLUMNS[INDEX_CUSTOM_UNIT] + " VARCHAR, "
                    + DB_COLUMNS[INDEX_WEIGHT_OR_VOLUME] + " INTEGER, " + DB_COLUMNS[INDEX_READ_ONLY] + " INTEGER, "
                    + DB_COLUMNS[INDEX_EXTERNAL_ID] + " INTEGER);";

}
