/*
 * Defines the sport table: its name, twenty column names, index constants 0 to 19 that select
 * those names in array order, and a CREATE TABLE statement built from them. Every index used is a
 * constant declared here, so the whole statement is a constant expression. Names in five languages
 * and their five accent-free forms are VARCHAR, alongside a description; the remaining columns are
 * INTEGER.
 */
package org.calnenia.ccnf.common.io.database.tableproperties;

public interface ISportTableProperties {

    String TABLE_NAME = "sportentry";

    /**
     * Each constant equals the array position of its column; for example, INDEX_KCAL_PER_HOUR = 5
     * selects "kcalperhour".
     */
    int INDEX_ID = 0;
    int INDEX_CATEGORY_ID = 1;
    int INDEX_NAME_EN = 2;
    int INDEX_NAME_DE = 3;
    /**
     * MET and kcal-per-hour values are declared INTEGER in CREATE_TABLE, so the table schema gives
     * them no fractional type.
     */
    int INDEX_MET = 4;
    int INDEX_KCAL_PER_HOUR = 5;
    int INDEX_DISPLAY_TRAINING_DISTANCE = 6;
    int INDEX_DELETED = 7;
    int INDEX_NAME_ES = 8;
    int INDEX_DESC = 9;
    /**
     * Up to four category ids per sport are kept in separate columns at positions 1 and 10 to 12.
     */
    int INDEX_CATEGORY_ID2 = 10;
    int INDEX_CATEGORY_ID3 = 11;
    int INDEX_CATEGORY_ID4 = 12;
    int INDEX_NAME_IT = 13;
    int INDEX_NAME_FR = 14;
    /**
     * The accent-free names occupy the contiguous run 15 to 19, in the order English, German,
     * Spanish, French, Italian.
     */
    int INDEX_NAME_NO_ACCENT_EN = 15;
    int INDEX_NAME_NO_ACCENT_DE = 16;
    int INDEX_NAME_NO_ACCENT_ES = 17;
    int INDEX_NAME_NO_ACCENT_FR = 18;
    int INDEX_NAME_NO_ACCENT_IT = 19;

    /**
     * Adding a column means appending here and adding a matching constant; inserting in the middle
     * would shift every later constant's column.
     */
    String[] DB_COLUMNS =
        {
                "id",
                "categoryId",
                "nameEn",
                "nameDe",
                "met",
                "kcalperhour",
                "displayDistance",
                "deleted",
                "nameEs",
                "desc",
                "categoryId2",
                "categoryId3",
                "categoryId4",
                "nameIt",
                "nameFr",
                "nameNoAccentEn",
                "nameNoAccentDe",
                "nameNoAccentEs",
                "nameNoAccentFr", 
                "nameNoAccentIt" };

    /**
     * Declares every DB_COLUMNS entry in index order from 0 to 19. The id column is a plain
     * INTEGER with no PRIMARY KEY, as in the food table.
     */
    String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" + DB_COLUMNS[INDEX_ID] + " INTEGER, " + DB_COLUMNS[INDEX_CATEGORY_ID]
                    + " INTEGER, " + DB_COLUMNS[INDEX_NAME_EN] + " VARCHAR, " + DB_COLUMNS[INDEX_NAME_DE] + " VARCHAR, "
                    + DB_COLUMNS[INDEX_MET] + " INTEGER, " + DB_COLUMNS[INDEX_KCAL_PER_HOUR] + " INTEGER, "
                    + DB_COLUMNS[INDEX_DISPLAY_TRAINING_DISTANCE] + " INTEGER, " + DB_COLUMNS[INDEX_DELETED] + " INTEGER, "
                    + DB_COLUMNS[INDEX_NAME_ES] + " VARCHAR, " + DB_COLUMNS[INDEX_DESC] + " VARCHAR, "
                    + DB_COLUMNS[INDEX_CATEGORY_ID2] + " INTEGER, " + DB_COLUMNS[INDEX_CATEGORY_ID3] + " INTEGER, "
                    + DB_COLUMNS[INDEX_CATEGORY_ID4] + " INTEGER, " + DB_COLUMNS[INDEX_NAME_IT] + " VARCHAR, "
                    + DB_COLUMNS[INDEX_NAME_FR] + " VARCHAR, "
                    + DB_COLUMNS[INDEX_NAME_NO_ACCENT_EN] + " VARCHAR, "
                    + DB_COLUMNS[INDEX_NAME_NO_ACCENT_DE] + " VARCHAR, "
                    + DB_COLUMNS[INDEX_NAME_NO_ACCENT_ES] + " VARCHAR, "
                    + DB_COLUMNS[INDEX_NAME_NO_ACCENT_FR] + " VARCHAR, "
                    + DB_COLUMNS[INDEX_NAME_NO_ACCENT_IT] + " VARCHAR);";

}
