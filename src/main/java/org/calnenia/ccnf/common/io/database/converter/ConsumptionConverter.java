/*
 * Converts consumption rows to Consumption objects and back. Amounts are stored as rounded
 * thousandths, and both the consumption date and the change date as whole seconds shifted by the
 * offset DateUtil.getCurrentTimezoneOffset returns. Reading goes by fixed cursor position: id,
 * amount, food id, date, change date, external id, from-food flag and comment at positions 0 to 7.
 * A change date of zero or less is read as a copy of the consumption date, a null comment becomes
 * an empty string, and the from-food flag is stored as 1 or 0.
 */
package org.calnenia.ccnf.common.io.database.converter;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.database.tableproperties.IConsumptionTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class ConsumptionConverter implements IDatabaseEntryConverter {

    /**
     * Amounts are kept in the database as integer thousandths.
     */
    private static final double AMOUNT_TO_DB_FACTOR = 1000.0;
    private static final long DATE_CONVERSION_DIVIDER = 1000;

    public ConsumptionConverter() {
        // empty
    }

    /**
     * Convenience method for {@link #convertDateToDatabase(DateNoMilliseconds)}
     *
     * @param inDate date to convert
     * @return database value of the given date
     */
    public Long convertDateToDatabase(final Date inDate) {
        long result;
        final int timezoneOffset = DateUtil.getCurrentTimezoneOffset(inDate);
        // The offset for the instant is added and the sum divided by 1000, which truncates
        // milliseconds, e.g. with a zero offset 1,700,000,000,999 ms is stored as 1,700,000,000.
        result = (inDate.getTime() + timezoneOffset) / DATE_CONVERSION_DIVIDER;
        return result;
    }

    public Long convertDateToDatabase(final DateNoMilliseconds inDate) {
        long result;
        final int timezoneOffset = DateUtil.getCurrentTimezoneOffset(inDate);
        // Same arithmetic as the Date overload, and values built by convertDatabaseToDate are
        // written back through here.
        result = (inDate.getTime() + timezoneOffset) / DATE_CONVERSION_DIVIDER;
        return result;
    }

    private long convertAmountToDatabase(final double inAmount) {
        // Adding 0.5 and then truncating rounds a non-negative amount to the nearest thousandth,
        // e.g. 2.5004 gives 2500.4 + 0.5 = 2500.9, which is stored as 2500.
        return (long) ((inAmount * AMOUNT_TO_DB_FACTOR) + .5);
    }

    private double convertDatabaseToAmount(final long inAmount) {
        // Reverses the scale, e.g. a stored 2500 is read back as 2.5.
        return inAmount / AMOUNT_TO_DB_FACTOR;
    }

    /**
     * Converts a date from the form it is stored in the database to a Date. Always guarantees that the
     * returned Date object represents a correct time and date combination acording to the calender.
     * Use with care, might cause problems with DST and time zone changes.
     *
     * @param inDatabaseValue date to convert to Java's Date
     * @return java.util.Date object for the given database date
     */
    private DateNoMilliseconds convertDatabaseToDate(final long inDatabaseValue) {
        DateNoMilliseconds result;
        final long millis = inDatabaseValue * DATE_CONVERSION_DIVIDER;
        // Undoes convertDateToDatabase: seconds become milliseconds again, and the offset is
        // looked up at that shifted instant and subtracted.
        final int timezoneOffset = DateUtil.getCurrentTimezoneOffset(new Date(millis));
        result = new DateNoMilliseconds(millis - timezoneOffset);
        return result;
    }

    @Override
    public IIdProvider convertCursorToEntry(final Cursor inCursor, final AppLocale inAppLocale) {
        Consumption result;
        final long id = inCursor.getLong(0);
        final double amount = convertDatabaseToAmount(inCursor.getLong(1));
        final long foodId = inCursor.getLong(2);
        final DateNoMilliseconds date = convertDatabaseToDate(inCursor.getLong(3));

        final long changeDateDb = inCursor.getLong(4);
        final DateNoMilliseconds changeDate;
        // Zero or a negative value means no change date was stored. In that case the consumption
        // date's time is copied into a separate object.
        if (changeDateDb > 0) {
            changeDate = convertDatabaseToDate(changeDateDb);
        } else {
            changeDate = new DateNoMilliseconds(date.getTime());
        }

        result = new Consumption(id, amount, foodId, date, changeDate);
        result.setExternalId(inCursor.getLong(5));
        // Any positive integer counts as from food, although the writer only produces 1 or 0.
        result.setIsFromFood(inCursor.getInt(6) > 0);
        final String comment = inCursor.getString(7);
        result.setComment(comment != null ? comment : "");
        return result;
    }

    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider inEntry, final boolean inExcludeId) {
        final Consumption consumption = (Consumption) inEntry;
        final String[] cols = IConsumptionTableProperties.DB_COLUMNS;
        final ContentValues result = new ContentValues();

        // The id is written only when inExcludeId is false.
        if (!inExcludeId) {
            result.put(cols[IConsumptionTableProperties.INDEX_ID], consumption.getId());
        }
        result.put(cols[IConsumptionTableProperties.INDEX_AMOUNT], convertAmountToDatabase(consumption.getAmount()));
        result.put(cols[IConsumptionTableProperties.INDEX_FOOD_ID], consumption.getFoodId());
        result.put(cols[IConsumptionTableProperties.INDEX_DATE], convertDateToDatabase(consumption.getDate()));
        // The change date is always written, so a row loaded with the fallback is saved back with
        // the consumption date as its change date.
        result.put(cols[IConsumptionTableProperties.INDEX_CHANGE_DATE], convertDateToDatabase(consumption.getChangeDate()));
        result.put(cols[IConsumptionTableProperties.INDEX_EXTERNAL_ID], consumption.getExternalId());
        result.put(cols[IConsumptionTableProperties.INDEX_IS_FOOD_FLAG], consumption.isFromFood() ? 1 : 0);
        final String comment = consumption.getComment();
        result.put(cols[IConsumptionTableProperties.INDEX_COMMENT], comment != null ? comment : "");
        return result;
    }

    @Override
    public int getColumnNoAccentIndex(final AppLocale inAppLocale) {
        // no translatable table, therefore same column as for sorting
        return getColumnSortIndex(inAppLocale);
    }

    @Override
    public int getColumnSortIndex(final AppLocale inAppLocale) {
        // Sorts by position 4, which convertCursorToEntry reads as the change date, and DESC puts
        // the latest change first.
        return 4;
    }

    @Override
    public String getSortOrder() {
        return "DESC";
    }

}
