/*
 * Maps FoodReplacement pairs to and from the foodreplacement table, reading the source and target
 * food ids from a cursor and writing both into ContentValues.
 */
package org.calnenia.ccnf.common.io.database.converter

import android.content.ContentValues
import android.database.Cursor
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.ccnf.common.io.data.FoodReplacement
import org.calnenia.ccnf.common.io.database.tableproperties.FoodReplacementTableProperties
import org.calnenia.ccnf.common.io.prefs.AppLocale

class FoodReplacementConverter : IDatabaseEntryConverter {
    /**
     * Reads by fixed index, so the cursor must expose the columns in DB_COLUMNS order.
     */
    override fun convertCursorToEntry(cursor: Cursor, dbLocale: AppLocale): IIdProvider {
        return cursor.run {
            FoodReplacement(
                    getLong(FoodReplacementTableProperties.INDEX_FROM_FOOD_ID),
                    getLong(FoodReplacementTableProperties.INDEX_TO_FOOD_ID)
            )
        }
    }

    /**
     * Both columns are written whether or not forInsertion is set, since the table has no
     * generated id. fromFoodId is the primary key, so each source food holds at most one
     * replacement.
     */
    override fun convertEntryToContentValues(entry: IIdProvider, forInsertion: Boolean): ContentValues {
        val myFoodReplacement = entry as FoodReplacement
        val cv = ContentValues()
        cv.put(FoodReplacementTableProperties.DB_COLUMNS[FoodReplacementTableProperties.INDEX_FROM_FOOD_ID], myFoodReplacement.fromId)
        cv.put(FoodReplacementTableProperties.DB_COLUMNS[FoodReplacementTableProperties.INDEX_TO_FOOD_ID], myFoodReplacement.toId)
        return cv
    }

    override fun getColumnNoAccentIndex(dbLocale: AppLocale): Int = getColumnSortIndex(dbLocale)
    override fun getColumnSortIndex(dbLocale: AppLocale): Int = FoodReplacementTableProperties.INDEX_FROM_FOOD_ID
    override fun getSortOrder(): String = "ASC"
}
