/*
 * Names the food replacement table and its two columns; CREATE_TABLE makes fromFoodId the integer
 * primary key, so each source food maps to at most one replacement.
 */
package org.calnenia.ccnf.common.io.database

object IFoodReplacementTableProperties {
    const val TABLE_NAME = "foodreplacement"

    val DB_COLUMNS = arrayOf("fromFoodId", "toFoodId")

    const val INDEX_FROM_FOOD_ID = 0
    const val INDEX_TO_FOOD_ID = 1

    val CREATE_TABLE = ("CREATE TABLE " + TABLE_NAME + " ("
            + DB_COLUMNS[INDEX_FROM_FOOD_ID] + " INTEGER PRIMARY KEY, "
            + DB_COLUMNS[INDEX_TO_FOOD_ID] + " INTEGER);")
}
