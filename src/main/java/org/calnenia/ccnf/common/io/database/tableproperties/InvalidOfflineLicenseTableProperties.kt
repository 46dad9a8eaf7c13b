/*
 * Defines the invalidofflinelicenseentry table with an autoincrementing _id and two VARCHAR
 * columns. Each INDEX constant is the position of its column in DB_COLUMNS and must stay aligned
 * with it.
 */
package org.calnenia.ccnf.common.io.database.tableproperties

object InvalidOfflineLicenseTableProperties {
    const val TABLE_NAME = "invalidofflinelicenseentry"

    //columns
    val DB_COLUMNS = arrayOf("_id", "purchaseDetail", "purchaseToken")

    const val INDEX_ID = 0
    const val INDEX_PURCHASE_DETAIL = 1
    const val INDEX_PURCHASE_TOKEN = 2

    //create
    val CREATE_TABLE: String = "CREATE TABLE $TABLE_NAME (" +
            "${DB_COLUMNS[INDEX_ID]} INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "${DB_COLUMNS[INDEX_PURCHASE_DETAIL]} VARCHAR, " +
            "${DB_COLUMNS[INDEX_PURCHASE_TOKEN]} VARCHAR);"
}
