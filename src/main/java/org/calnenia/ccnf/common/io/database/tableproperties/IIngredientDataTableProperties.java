/*
 * Defines the ingredient table: its name, seven column names that the INDEX_ constants 0 to 6
 * select in order, and a CREATE TABLE string. In that string, _id is an auto-incrementing integer
 * primary key, so the database assigns it when a row is inserted without one.
 */
package org.calnenia.ccnf.common.io.database.tableproperties;

public interface IIngredientDataTableProperties {

    String TABLE_NAME = "ingredientdata";

    int INDEX_ID = 0;
    int INDEX_RECIPE_ID = 1;
    int INDEX_FOOD_ID = 2;
    int INDEX_AMOUNT = 3;
    int INDEX_EXTERNAL_ID = 4;
    int INDEX_COMMENT = 5;
    int INDEX_IS_VIRTUAL_FOOD = 6;
    
    /**
     * The entry at position i matches the constant with value i; for example, INDEX_FOOD_ID = 2
     * gives "foodId".
     */
    String[] DB_COLUMNS = { "_id", "recipeId", "foodId", "amount", "externalId", "comment", "isVirtualFood" };

    String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " ("
            + DB_COLUMNS[INDEX_ID] + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DB_COLUMNS[INDEX_RECIPE_ID] + " INTEGER, "
            + DB_COLUMNS[INDEX_FOOD_ID] + " INTEGER, "
            + DB_COLUMNS[INDEX_AMOUNT] + " INTEGER, "
            + DB_COLUMNS[INDEX_EXTERNAL_ID] + " INTEGER, "
            + DB_COLUMNS[INDEX_COMMENT] + " VARCHAR, "
            + DB_COLUMNS[INDEX_IS_VIRTUAL_FOOD] + " INTEGER);";

}
