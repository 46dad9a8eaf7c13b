/*
 * Defines the recipe data table: nine columns selected in order by the INDEX_ constants 0 to 8.
 * Names and comment are VARCHAR, amountType is VARCHAR(1), and the remaining fields are INTEGER,
 * including the private flag.
 */
package org.calnenia.ccnf.common.io.database.tableproperties;

public interface IRecipeDataTableProperties {

    String TABLE_NAME = "recipedata";

    /**
     * Index 0 is foodId rather than an auto-increment _id, and CREATE_TABLE declares no primary
     * key on any column.
     */
    int INDEX_FOOD_ID = 0;
    int INDEX_WATER_REDUCTION = 1;
    int INDEX_NAME = 2;
    int INDEX_NUM_PORTIONS = 3;
    int INDEX_AMOUNT_TYPE = 4;
    int INDEX_COMMENT = 5;
    int INDEX_PRIVATE = 6;
    int INDEX_COPIED_FROM_PUBLIC_RECIPE_ID = 7;
    int INDEX_NAME_NO_ACCENT = 8;

    /**
     * Position i matches the constant with value i; for example, INDEX_PRIVATE = 6 gives
     * "private".
     */
    String[] DB_COLUMNS = { "foodId", "waterReduction", "name", "numPortions", "amountType", "comment",
    		"private", "copiedFromPublicRecipeId", "nameNoAccent" };

    String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " ("
            + DB_COLUMNS[INDEX_FOOD_ID] + " INTEGER, "
            + DB_COLUMNS[INDEX_WATER_REDUCTION] + " INTEGER, "
            + DB_COLUMNS[INDEX_NAME] + " VARCHAR, "
            + DB_COLUMNS[INDEX_NUM_PORTIONS] + " INTEGER, "
            + DB_COLUMNS[INDEX_AMOUNT_TYPE] + " VARCHAR(1), "
            + DB_COLUMNS[INDEX_COMMENT] + " VARCHAR, "
            + DB_COLUMNS[INDEX_PRIVATE] + " INTEGER, "
            + DB_COLUMNS[INDEX_COPIED_FROM_PUBLIC_RECIPE_ID] + " INTEGER, "
            + DB_COLUMNS[INDEX_NAME_NO_ACCENT] + " VARCHAR);";

}
