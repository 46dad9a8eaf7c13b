/*
 * Defines the dailyvalueentry table: its column names, their positions as the INDEX constants the
 * converter reads and writes by, and the CREATE statement, where date holds seconds and value
 * holds thousandths as INTEGER.
 */
package org.calnenia.ccnf.common.io.database.tableproperties

object DailyValueTableProperties {
    const val TABLE_NAME = "dailyvalueentry"

    //columns
    val DB_COLUMNS = arrayOf("_id", "date", "idx", "value")

    const val INDEX_ID = 0
    const val INDEX_DATE = 1
    const val INDEX_INDEX = 2
    const val INDEX_VALUE = 3

    //create
    val CREATE_TABLE: String = "CREATE TABLE $TABLE_NAME (" +
            "${DB_COLUMNS[INDEX_ID]} INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "${DB_COLUMNS[INDEX_DATE]} INTEGER, " +
            "${DB_COLUMNS[INDEX_INDEX]} INTEGER, " +
            "${DB_COLUMNS[INDEX_VALUE]} INTEGER);"
}
