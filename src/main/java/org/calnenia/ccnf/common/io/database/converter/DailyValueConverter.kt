/*
 * Maps DailyValue rows to and from the dailyvalueentry table. Cursor rows become DailyValue
 * objects, and objects become ContentValues. Dates are shifted by DateUtil's timezone offset and
 * kept as whole seconds, and doubles are kept as thousandths, so both fit INTEGER columns. Reads
 * assume the cursor's columns follow DB_COLUMNS order.
 */
package org.calnenia.ccnf.common.io.database.converter

import android.content.ContentValues
import android.database.Cursor
import java.util.Date
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.DateUtil
import org.calnenia.ccnf.common.io.data.DailyValue
import org.calnenia.ccnf.common.io.database.tableproperties.DailyValueTableProperties
import org.calnenia.ccnf.common.io.prefs.AppLocale

class DailyValueConverter : IDatabaseEntryConverter {
    companion object {
        /**
         * Milliseconds per stored second; the integer division drops any sub-second part.
         */
        private const val DATE_CONVERSION_DIVIDER = 1000L
        private const val DOUBLE_TO_DB_FACTOR = 1000.0
    }

    /**
     * The offset added here is subtracted again in convertDatabaseToDate after multiplying by
     * 1000, so a round trip returns the time cut to the second.
     */
    fun convertDateToDatabase(date: Date): Long {
        val timezoneOffset = DateUtil.getCurrentTimezoneOffset(date)
        val adjustedDate = date.time + timezoneOffset
        return adjustedDate / DATE_CONVERSION_DIVIDER
    }

    fun convertDateToDatabase(date: DateNoTime): Long {
        val timezoneOffset = DateUtil.getCurrentTimezoneOffset(date)
        val adjustedDate = date.getTime() + timezoneOffset
        return adjustedDate / DATE_CONVERSION_DIVIDER
    }

    private fun convertDatabaseToDate(dbDate: Long): DateNoTime {
        val dateTime = dbDate * DATE_CONVERSION_DIVIDER
        val timezoneOffset = DateUtil.getCurrentTimezoneOffset(Date(dateTime))
        val adjustedDate = dateTime - timezoneOffset
        return DateNoTime(adjustedDate)
    }

    private fun convertDatabaseToDouble(dbValue: Long): Double = dbValue / DOUBLE_TO_DB_FACTOR

    /**
     * toLong truncates toward zero, so adding 0.5 first rounds positive values to the nearest
     * thousandth: 2.3456 gives 2346.1, which is stored as 2346 and read back as 2.346.
     */
    private fun convertDoubleToDatabase(doubleValue: Double): Long =
        (doubleValue * DOUBLE_TO_DB_FACTOR + 0.5).toLong()

    override fun convertCursorToEntry(cursor: Cursor, dbLocale: AppLocale): IIdProvider {
        return cursor.run {
            DailyValue(
                    getLong(DailyValueTableProperties.INDEX_ID),
                    convertDatabaseToDate(getLong(DailyValueTableProperties.INDEX_DATE)),
                    getInt(DailyValueTableProperties.INDEX_INDEX),
                    convertDatabaseToDouble(getLong(DailyValueTableProperties.INDEX_VALUE))
            )
        }
    }

    override fun convertEntryToContentValues(entry: IIdProvider, forInsertion: Boolean): ContentValues {
        // Any other IIdProvider type throws ClassCastException here.
        val myDailyValue = entry as DailyValue
        val cv = ContentValues()
        // The id is left out on insertion so the AUTOINCREMENT primary key assigns it.
        if (!forInsertion)
            cv.put(DailyValueTableProperties.DB_COLUMNS[DailyValueTableProperties.INDEX_ID], myDailyValue.id)
        cv.put(DailyValueTableProperties.DB_COLUMNS[DailyValueTableProperties.INDEX_DATE], convertDateToDatabase(myDailyValue.date))
        cv.put(DailyValueTableProperties.DB_COLUMNS[DailyValueTableProperties.INDEX_INDEX], myDailyValue.index)
        cv.put(DailyValueTableProperties.DB_COLUMNS[DailyValueTableProperties.INDEX_VALUE], convertDoubleToDatabase(myDailyValue.value))
        return cv
    }

    override fun getColumnNoAccentIndex(dbLocale: AppLocale): Int = getColumnSortIndex(dbLocale)
    override fun getColumnSortIndex(dbLocale: AppLocale): Int = DailyValueTableProperties.INDEX_DATE
    /**
     * Together with the date sort column, descending order puts later dates first.
     */
    override fun getSortOrder(): String = "DESC"
}
