/*
 * Maps consumption rows to Consumption objects and back, using the same position on both sides:
 * cursor column n and DB_COLUMNS[n] hold the same field. Amounts are stored as whole thousandths.
 * Dates are stored as whole seconds shifted by the timezone offset DateUtil reports, and each read
 * undoes the matching write. The sort hooks order queries by the change-date column, newest first.
 */
package org.calnenia.ccnf.common.io.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class ConsumptionConverter implements IDatabaseEntryConverter {
    
    /**
     * Milliseconds per stored second, so stored dates keep no sub-second part.
     */
    private static final long DATE_CONVERSION_DIVIDER = 1000L;
    private static final double AMOUNT_TO_DB_FACTOR = 1000.0;

    /**
     * Reverses convertDateToDatabase by multiplying the seconds by 1000 and then subtracting the
     * offset for that instant. Example: stored 90000 with offset 3600000 gives 90000000 - 3600000
     * = 86400000 ms.
     */
    private Date convertDatabaseToDate(final long databaseValue) {
        final long normalizedDate = databaseValue * DATE_CONVERSION_DIVIDER;
        final int timezoneOffset = DateUtil.getCurrentTimezoneOffset(new Date(normalizedDate));
        return new Date(normalizedDate - timezoneOffset);
    }

    @Override
    public IIdProvider convertCursorToEntry(final Cursor cursor, final AppLocale locale) {
        final long id = cursor.getLong(0);
        final long amountDatabaseValue = cursor.getLong(1);
        final double amount = convertDatabaseToAmount(amountDatabaseValue);
        final long foodId = cursor.getLong(2);
        final long dateDatabaseValue = cursor.getLong(3);
        final Date date = convertDatabaseToDate(dateDatabaseValue);
        final long changeDateDatabaseValue = cursor.getLong(4);
        // A change date of zero or less falls back to a copy of the consumption date, so the
        // Consumption always gets a non-null change date. The copy keeps later edits of one Date
        // object from reaching the other.
        final Date changeDate = (changeDateDatabaseValue > 0L) ? convertDatabaseToDate(changeDateDatabaseValue)
                : new Date(date.getTime());
        final Consumption consumption = new Consumption(id, amount, foodId, date, changeDate);
        consumption.setExternalId(cursor.getLong(5));
        consumption.setIsFromFood(cursor.getInt(6) > 0);
        final String comment = cursor.getString(7);
        // A null comment becomes an empty string, matching what the write side stores.
        consumption.setComment(comment == null ? "" : comment);
        return consumption;
    }

    /**
     * Adds the offset before dividing, and integer division drops the milliseconds: 86400500 ms
     * with offset 3600000 gives 90000500 / 1000 = 90000.
     */
    Long convertDateToDatabase(final Date date) {
        final int timezoneOffset = DateUtil.getCurrentTimezoneOffset(date);
        return (date.getTime() + timezoneOffset) / DATE_CONVERSION_DIVIDER;
    }

    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider entry,
            final boolean excludeId) {
        final Consumption consumption = (Consumption) entry;
        final String[] dbColumns = IConsumptionTableProperties.DB_COLUMNS;
        final ContentValues contentValues = new ContentValues();
        // With excludeId true, only the id column is left out; every other column is always
        // written.
        if (!excludeId) {
            contentValues.put(dbColumns[0], Long.valueOf(consumption.getId()));
        }
        contentValues
                .put(dbColumns[1], Long.valueOf(convertAmountToDatabase(consumption.getAmount())));
        contentValues.put(dbColumns[2], Long.valueOf(consumption.getFoodId()));
        contentValues.put(dbColumns[3], this.convertDateToDatabase(consumption.getDate()));
        contentValues.put(dbColumns[4], this.convertDateToDatabase(consumption.getChangeDate()));
        contentValues.put(dbColumns[5], Long.valueOf(consumption.getExternalId()));
        contentValues
                .put(dbColumns[6], Integer.valueOf(consumption.isFromFood() ? 1 : 0));
        final String comment = consumption.getComment();
        contentValues.put(dbColumns[7], (comment == null) ? "" : comment);
        return contentValues;
    }

    private long convertAmountToDatabase(final double amount) {
        // Rounds half up to three decimals for non-negative amounts: 1.2345 becomes 1234.5 + 0.5,
        // cast to 1235, and reads back as 1.235.
        return (long) (amount * AMOUNT_TO_DB_FACTOR + 0.5);
    }

    private double convertDatabaseToAmount(final long databaseAmount) {
        return (double) databaseAmount / AMOUNT_TO_DB_FACTOR;
    }

    @Override
    public int getColumnNoAccentIndex(final AppLocale locale) {
        return this.getColumnSortIndex(locale);
    }

    @Override
    public int getColumnSortIndex(final AppLocale locale) {
        // Index 4 is the change-date column, and the no-accent hook returns the same index.
        return 4;
    }

    @Override
    public String getSortOrder() {
        return "DESC";
    }

}
