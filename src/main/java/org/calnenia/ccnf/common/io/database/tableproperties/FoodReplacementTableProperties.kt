/*
 * Defines the foodreplacement table. fromFoodId is the primary key, so there is one row per source
 * food, and the INDEX constants give column positions in DB_COLUMNS.
 */
package org.calnenia.ccnf.common.io.database.tableproperties

object FoodReplacementTableProperties {
    const val TABLE_NAME = "foodreplacement"

    //columns
    val DB_COLUMNS = arrayOf("fromFoodId", "toFoodId")

    const val INDEX_FROM_FOOD_ID = 0
    const val INDEX_TO_FOOD_ID = 1

    //create
    val CREATE_TABLE: String = "CREATE TABLE $TABLE_NAME (" +
            "${DB_COLUMNS[INDEX_FROM_FOOD_ID]} INTEGER PRIMARY KEY, " +
            "${DB_COLUMNS[INDEX_TO_FOOD_ID]} INTEGER);"
}
