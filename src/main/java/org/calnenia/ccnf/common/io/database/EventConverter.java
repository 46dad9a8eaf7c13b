/*
 * Converts event rows to Event objects and back. The type id in column 1 chooses the class.
 * Diet-assistant events become EventDietAssistant and use columns 3 to 8; any other known type
 * becomes a plain Event with only id, type and date. Dates are stored as seconds shifted by the
 * offset DateUtil reports, and target weights as integer thousandths of a kilogram. Queries sort
 * by the date column, newest first.
 */
package org.calnenia.ccnf.common.io.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.data.EventTypes;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class EventConverter implements IDatabaseEntryConverter {

    private static final long DATE_CONVERSION_DIVIDER = 1000L;

    private static final double WEIGHT_CONVERSION_FACTOR = 1000.0;

    /**
     * Inverse of convertDateToDatabase: the seconds go back to milliseconds, and then the offset
     * for that instant is subtracted.
     */
    private Date convertDatabaseToDate(final long databaseValue) {
        final long normalizedDate = databaseValue * DATE_CONVERSION_DIVIDER;
        final int timezoneOffset = DateUtil.getCurrentTimezoneOffset(new Date(normalizedDate));
        return new Date(normalizedDate - timezoneOffset);
    }

    @Override
    public IIdProvider convertCursorToEntry(final Cursor cursor, final AppLocale locale) {
        // An unknown type id makes this method return null instead of an entry, so callers reading
        // a cursor must expect null.
        final EventTypes type = EventTypes.getTypeForId(cursor.getInt(1));
        if (type == null) {
            return null;
        }
        Event event;
        switch (type) {
        case DIET_ASSISTANT:
            EventDietAssistant eventDietAssistant = new EventDietAssistant();
            DietAssistantRunStates runState = DietAssistantRunStates.getRunStateForId(cursor.getInt(3));
            // An unknown run-state id falls back to INACTIVE instead of failing.
            if (runState == null) {
                runState = DietAssistantRunStates.INACTIVE;
            }
            eventDietAssistant.setRunState(runState);
            eventDietAssistant.setTargetWeightKg(convertDatabaseToWeight(cursor.getInt(4)));
            // Zero in column 5 means no target date and reads as null; the write side stores a
            // null target date as 0.
            eventDietAssistant.setTargetDate(cursor.getLong(5) == 0L ? null
                    : convertDatabaseToDate(cursor.getLong(5)));
            eventDietAssistant.setBasicEnergyNeeds(cursor.getInt(6));
            event = eventDietAssistant;
            break;
        default:
            // Other types read nothing beyond columns 0 to 2.
            event = new Event();
        }
        event.setType(type);
        event.setId(cursor.getLong(0));
        event.setDate(convertDatabaseToDate(cursor.getLong(2)));
        return event;
    }

    /**
     * Computes (time + offset) / 1000: 1000500 ms with offset 7200000 gives 8200500 / 1000 = 8200.
     */
    long convertDateToDatabase(final Date date) {
        final int timezoneOffset = DateUtil.getCurrentTimezoneOffset(date);
        return (date.getTime() + timezoneOffset) / DATE_CONVERSION_DIVIDER;
    }

    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider entry,
            final boolean excludeId) {
        final Event event = (Event) entry;
        final String[] dbColumns = IEventTableProperties.DB_COLUMNS;
        final ContentValues contentValues = new ContentValues();
        if (!excludeId) {
            contentValues.put(dbColumns[0], Long.valueOf(event.getId()));
        }
        contentValues.put(dbColumns[1], Integer.valueOf(event.getType().getId()));
        contentValues.put(dbColumns[2], Long.valueOf(convertDateToDatabase(event.getDate())));
        // Only diet-assistant events put columns 3 to 8 into the values. For other events those
        // columns are absent, so an update with these values leaves them as they were.
        if (event instanceof EventDietAssistant) {
            final EventDietAssistant eventDietAssistant = (EventDietAssistant) event;
            contentValues.put(dbColumns[3],
                    Integer.valueOf(eventDietAssistant.getRunState().getId()));
            contentValues.put(dbColumns[4],
                    Integer.valueOf(convertWeightToDatabase(eventDietAssistant.getTargetWeightKg())));
            contentValues.put(
                    dbColumns[5],
                    Long.valueOf(eventDietAssistant.getTargetDate() == null ? 0L
                            : convertDateToDatabase(eventDietAssistant.getTargetDate())));
            contentValues
                    .put(dbColumns[6], Integer.valueOf(eventDietAssistant.getBasicEnergyNeeds()));
            // Columns 7 and 8 are always written as 0 and -1, and this converter never reads them
            // back.
            contentValues.put(dbColumns[7], Integer.valueOf(0));
            contentValues.put(dbColumns[8], Integer.valueOf(-1));
        }
        return contentValues;
    }

    private double convertDatabaseToWeight(final int databaseValue) {
        return databaseValue / WEIGHT_CONVERSION_FACTOR;
    }

    @Override
    public int getColumnNoAccentIndex(final AppLocale locale) {
        return this.getColumnSortIndex(locale);
    }

    @Override
    public int getColumnSortIndex(final AppLocale locale) {
        // Column 2 holds the event date.
        return 2;
    }

    @Override
    public String getSortOrder() {
        return "DESC";
    }

    /**
     * The cast truncates toward zero without rounding: 72.5 gives 72500, and 72.5009 also gives
     * 72500.
     */
    private int convertWeightToDatabase(final double weightKg) {
        return (int) (weightKg * WEIGHT_CONVERSION_FACTOR);
    }

}
