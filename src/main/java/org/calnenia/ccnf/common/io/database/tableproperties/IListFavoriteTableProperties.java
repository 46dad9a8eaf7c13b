/*
 * Creates a one-column INTEGER table whose column takes its name from
 * IFavoriteTableProperties.DB_COLUMNS[0], so changing that entry renames this column.
 */
package org.calnenia.ccnf.common.io.database.tableproperties;

public interface IListFavoriteTableProperties {

    String TABLE_NAME = "listfavoriteentry";
   
    String CREATE_TABLE =
        "CREATE TABLE " + TABLE_NAME + " ("
        + IFavoriteTableProperties.DB_COLUMNS[0] + " INTEGER);";

}
