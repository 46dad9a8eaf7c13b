/*
 * Column names and the creation statement for the barcode table; each INDEX_ constant is a
 * position in DB_COLUMNS.
 */
package org.calnenia.ccnf.common.io.database;

interface IBarcodeTableProperties {

    int INDEX_EAN = 0;

    int INDEX_FOOD_ID = 1;

    int INDEX_UPLOAD_FLAG = 2;

    String TABLE_NAME = "barcodeentry";

    String[] DB_COLUMNS = {
            "ean", "foodId", "uploaded"
    };

    /**
     * Built from DB_COLUMNS, so renaming a column there also changes the created schema.
     */
    String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + DB_COLUMNS[INDEX_EAN]
            + " VARCHAR, " + DB_COLUMNS[INDEX_FOOD_ID] + " INTEGER, " + DB_COLUMNS[INDEX_UPLOAD_FLAG] + " INTEGER);";
    
}
