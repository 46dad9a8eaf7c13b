/*
 * Converts day-summary rows to DaySummary objects and back. The id and date take columns 0 and 1.
 * Each DaySummaryValueIndices constant gives both the cursor column and the DB_COLUMNS slot of its
 * value, so a new constant extends reading and writing together. Values are stored as thousandths,
 * and dates as plain seconds with no timezone shift, unlike the consumption and event converters.
 */
package org.calnenia.ccnf.common.io.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.DaySummary;
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class DaySummaryConverter implements IDatabaseEntryConverter {

    private static final long DATE_CONVERSION_DIVIDER = 1000L;

    private static final double DOUBLE_TO_DB_FACTOR = 1000.0;

    /**
     * Offset-free, unlike the other converters: stored 86400 gives 86400000 ms.
     */
    private static Date convertDatabaseToDate(final long databaseValue) {
        final long normalizedDate = databaseValue * DATE_CONVERSION_DIVIDER;
        return new Date(normalizedDate);
    }

    private Long convertDoubleToDatabase(final double value) {
        // Rounds half up to thousandths: 2.0004 becomes 2000.4 + 0.5, cast to 2000, and reads back
        // as 2.0.
        return (long) (value * DOUBLE_TO_DB_FACTOR + 0.5);
    }

    @Override
    public IIdProvider convertCursorToEntry(final Cursor cursor, final AppLocale locale) {
        final DaySummary result = new DaySummary();
        result.setId(cursor.getLong(0));
        result.setDate(convertDatabaseToDate(cursor.getLong(1)));
        // Every enum constant is set from its column, so no value keeps its DaySummary default.
        for (final DaySummaryValueIndices index : DaySummaryValueIndices.values()) {
            result.setValue(index,
                    this.convertDatabaseToDouble(cursor.getLong(index.getIndex())));
        }
        return result;
    }

    Long convertDateToDatabase(final Date date) {
        // Integer division drops the milliseconds: 86400999 ms becomes 86400.
        return date.getTime() / DATE_CONVERSION_DIVIDER;
    }

    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider entry,
            final boolean excludeId) {
        final DaySummary daySummary = (DaySummary) entry;
        final String[] dbColumns = IDaySummaryTableProperties.DB_COLUMNS;
        final ContentValues contentValues = new ContentValues();
        if (!excludeId) {
            contentValues.put(dbColumns[0], Long.valueOf(daySummary.getId()));
        }
        contentValues.put(dbColumns[1], this.convertDateToDatabase(daySummary.getDate()));
        for (final DaySummaryValueIndices index : DaySummaryValueIndices.values()) {
            // index.getIndex() must match the table's column order, since the same number drives
            // the cursor read.
            contentValues.put(dbColumns[index.getIndex()],
                    this.convertDoubleToDatabase(daySummary.getValue(index)));
        }
        return contentValues;
    }

    private double convertDatabaseToDouble(final long databaseValue) {
        return databaseValue / DOUBLE_TO_DB_FACTOR;
    }

    @Override
    public int getColumnNoAccentIndex(final AppLocale locale) {
        return this.getColumnSortIndex(locale);
    }

    @Override
    public int getColumnSortIndex(final AppLocale locale) {
        // Column 1 is the date, sorted newest first.
        return 1;
    }

    @Override
    public String getSortOrder() {
        return "DESC";
    }

}
