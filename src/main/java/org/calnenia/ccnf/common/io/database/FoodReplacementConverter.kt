/*
 * Maps rows of the food replacement table to FoodReplacement objects and back, using the column
 * positions and names from IFoodReplacementTableProperties. Sorting is fixed to ascending on
 * column index 0, which also serves as the accent-free column for every locale.
 */
package org.calnenia.ccnf.common.io.database

import android.content.ContentValues
import android.database.Cursor
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.ccnf.common.io.data.FoodReplacement
import org.calnenia.ccnf.common.io.prefs.AppLocale

/**
 * Implementation of {@code IDatabaseEntryConverter} for food replacement entries
 */
class FoodReplacementConverter : IDatabaseEntryConverter {

    override fun getSortOrder(): String {
        return "ASC"
    }

    override fun getColumnSortIndex(dbLocale: AppLocale): Int {
        return 0
    }

    override fun getColumnNoAccentIndex(dbLocale: AppLocale): Int {
        return getColumnSortIndex(dbLocale)
    }

    override fun convertCursorToEntry(cursor: Cursor, dbLocale: AppLocale): IIdProvider {
        // Columns are read by fixed index, so the cursor's column order must match DB_COLUMNS.
        val fromFoodId = cursor.getLong(IFoodReplacementTableProperties.INDEX_FROM_FOOD_ID)
        val toFoodId = cursor.getLong(IFoodReplacementTableProperties.INDEX_TO_FOOD_ID)
        return FoodReplacement(fromFoodId, toFoodId)
    }

    override fun convertEntryToContentValues(entry: IIdProvider, forInsertion: Boolean): ContentValues {
        // Any entry that is not a FoodReplacement throws ClassCastException; forInsertion is
        // ignored, so both columns, including the key, are always written.
        val foodRepl = entry as FoodReplacement

        val cols = IFoodReplacementTableProperties.DB_COLUMNS

        val cv = ContentValues()
        cv.put(cols[IFoodReplacementTableProperties.INDEX_FROM_FOOD_ID],
                foodRepl.fromId)
        cv.put(cols[IFoodReplacementTableProperties.INDEX_TO_FOOD_ID],
                foodRepl.toId)
        return cv
    }
}
