package org.calnenia.ccnf.common.io.database.converter;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.io.data.DaySummary;
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices;
import org.calnenia.ccnf.common.io.database.tableproperties.IDaySummaryTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * Unlike the other converters, day summary dates are stored without any timezone offset: they are
 * the epoch seconds of the instant. Read and write are therefore exact inverses down to the
 * second.
 */
public class DaySummaryConverter implements IDatabaseEntryConverter {

    /**
     * Values are stored in thousandths, rounded, e.g. 1234.5678 is stored as 1234568.
     */
    private static final double DOUBLE_TO_DB_FACTOR = 1E3;
    private static final long DATE_CONVERSION_DIVIDER = 1000;

    public DaySummaryConverter() {
        // empty
    }

    /**
     * Convenience method for {@link #convertDateToDatabase(DateNoTime)}.
     *
     * @param inDate date to convert to database value of the given date
     * @return database value of the given date
     */
    public Long convertDateToDatabase(final Date inDate) {
        final Long result;
        result = inDate.getTime() / DATE_CONVERSION_DIVIDER;
        return result;
    }

    /**
     * Converts a date to the form the converter stores it in the database.
     *
     * @param inDate date to convert to database value of the given date
     * @return database value of the given date
     */
    public Long convertDateToDatabase(final DateNoTime inDate) {
        final Long result;
        result = inDate.getTime() / DATE_CONVERSION_DIVIDER;
        return result;
    }

    /**
     * Converts a date from the form it is stored in the database to a Date. Always guarantees that the returned Date object
     * represents a correct time and date combination acording to the calender. Use with care, might cause problems with
     * DST and time zone changes.
     *
     * @param inDatabaseValue database date to convert to a Date object
     * @return DateNoTime object for the given database date
     */
    private static DateNoTime convertDatabaseToDate(final long inDatabaseValue) {
        return new DateNoTime(inDatabaseValue * DATE_CONVERSION_DIVIDER);
    }

    private double convertDatabaseToDouble(final long inValue) {
        final double result;
        result = inValue / DOUBLE_TO_DB_FACTOR;
        return result;
    }

    private Long convertDoubleToDatabase(final double inValue) {
        final Long result;
        result = (long) (inValue * DOUBLE_TO_DB_FACTOR + 0.5D);
        return result;
    }

    @Override
    public IIdProvider convertCursorToEntry(final Cursor inCursor, final AppLocale inAppLocale) {
        final DaySummary result = new DaySummary();
        result.setId(inCursor.getLong(0));
        result.setDate(convertDatabaseToDate(inCursor.getLong(1)));
        // Each enum constant carries its own column index, and read and write both use getIndex.
        // The indices must never be 0 or 1, or the id or date column would be overwritten on
        // write.
        final DaySummaryValueIndices[] values = DaySummaryValueIndices.values();
        for (final DaySummaryValueIndices valueIndex : values) {
            result.setValue(valueIndex, convertDatabaseToDouble(inCursor.getLong(valueIndex.getIndex())));
        }
        return result;
    }

    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider inEntry, final boolean inExcludeId) {
        final DaySummary daySummary = (DaySummary) inEntry;
        final String[] cols = IDaySummaryTableProperties.DB_COLUMNS;
        final ContentValues result = new ContentValues();
        if (!inExcludeId) {
            result.put(cols[IDaySummaryTableProperties.INDEX_ID], daySummary.getId());
        }
        result.put(cols[IDaySummaryTableProperties.INDEX_DATE], convertDateToDatabase(daySummary.getDate()));
        final DaySummaryValueIndices[] values = DaySummaryValueIndices.values();
        for (final DaySummaryValueIndices valueIndex : values) {
            result.put(cols[valueIndex.getIndex()], convertDoubleToDatabase(daySummary.getValue(valueIndex)));
        }
        return result;
    }

    @Override
    public int getColumnNoAccentIndex(final AppLocale inAppLocale) {
        // no translatable table, therefore same column as for sorting
        return getColumnSortIndex(inAppLocale);
    }

    @Override
    public int getColumnSortIndex(final AppLocale inAppLocale) {
        // Sorting is by the date column 1, newest first.
        return 1;
    }

    @Override
    public String getSortOrder() {
        return "DESC";
    }

}
