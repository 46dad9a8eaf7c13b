/*
 * Adapts a database Cursor into a MetaEntryCursor by handing it three functions: one reads each
 * row's Long id, one turns the row into a DailyValue, and one gathers the read values into a map
 * keyed by their index.
 */
package app.ui

import android.database.Cursor
import org.calnenia.android.common.database.MetaEntryCursor
import org.calnenia.ccnf.common.io.data.DailyValue
import org.calnenia.ccnf.common.io.database.converter.DailyValueConverter
import org.calnenia.ccnf.common.io.prefs.AppLocale

internal class DailyValueCursor(cursor: Cursor) : MetaEntryCursor<Long, DailyValue, Map<Int, DailyValue>>(
    cursor,
    ::readId,
    ::readDailyValue,
    ::toIndexedMap
) {
    companion object {
        const val COLUMN_COUNT: Int = 8
        private val CONVERTER = DailyValueConverter()

        private fun readId(c: Cursor): Long {
            // The id comes from column index 1, not column 0.
            return c.getLong(1)
        }

        private fun readDailyValue(c: Cursor): DailyValue {
            return CONVERTER.convertCursorToEntry(c, AppLocale.EN) as DailyValue
        }

        private fun toIndexedMap(values: List<DailyValue>): Map<Int, DailyValue> {
            // If two values share an index, associateBy keeps the later one, so the map can hold
            // fewer entries than the list.
            return values.associateBy { it.index }
        }
    }
}
