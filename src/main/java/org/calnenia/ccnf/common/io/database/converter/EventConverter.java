package org.calnenia.ccnf.common.io.database.converter;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.data.EventTypes;
import org.calnenia.ccnf.common.io.database.tableproperties.IEventTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * Event rows keep the type in column 1, and the type decides which subclass is built. Only diet
 * assistant events use columns 3 to 8.
 */
public class EventConverter implements IDatabaseEntryConverter {

    /**
     * Target weights are stored in thousandths, rounded to the nearest, e.g. 72.5 kg is stored as
     * 72500.
     */
    private static final double WEIGHT_CONVERSION_FACTOR = 1000.;
    private static final long DATE_CONVERSION_DIVIDER = 1000;

    public EventConverter() {
        // empty
    }

    public long convertDateToDatabase(final Date inDate) {
        final long result;
        final int timezoneOffset = DateUtil.getCurrentTimezoneOffset(inDate);
        result = (inDate.getTime() + timezoneOffset) / DATE_CONVERSION_DIVIDER;
        return result;
    }

    /**
     * Converts a date to the form the converter stores it in the database.
     *
     * @param inDate date to convert to database value of the given date
     * @return database value of the given date
     */
    public long convertDateToDatabase(final DateNoTime inDate) {
        final long result;
        final int timezoneOffset = DateUtil.getCurrentTimezoneOffset(inDate);
        result = (inDate.getTime() + timezoneOffset) / DATE_CONVERSION_DIVIDER;
        return result;
    }

    /**
     * Converts a date from the form it is stored in the database to a Date. Always guarantees that the
     * returned Date object represents a correct time and date combination acording to the calender.
     * Use with care, might cause problems with DST and time zone changes.
     *
     * @param inValue date to convert
     * @return Java's Date object for the given database date
     */
    private DateNoTime convertDatabaseToDate(final long inValue) {
        final DateNoTime result;
        final long ms = inValue * DATE_CONVERSION_DIVIDER;
        final int timezoneOffset = DateUtil.getCurrentTimezoneOffset(new Date(ms));
        result = new DateNoTime(ms - timezoneOffset);
        return result;
    }

    private double convertDatabaseToWeight(final int inValue) {
        final double result;
        result = inValue / WEIGHT_CONVERSION_FACTOR;
        return result;
    }

    private int convertWeightToDatabase(final double inValue) {
        final int result;
        result = (int) Math.round(inValue * WEIGHT_CONVERSION_FACTOR);
        return result;
    }

    @Override
    public IIdProvider convertCursorToEntry(final Cursor inCursor, final AppLocale inAppLocale) {
        Event result;
        // An unknown type id yields null instead of an entry, so callers must handle a null row.
        final EventTypes eventType = EventTypes.getTypeForId(inCursor.getInt(1));
        if (eventType == null) {
            return null;
        }
        switch (eventType) {
        case DIET_ASSISTANT:
            final EventDietAssistant diaaEvent = new EventDietAssistant();
            result = diaaEvent;
            final DietAssistantRunStates runState = DietAssistantRunStates.getRunStateForId(inCursor.getInt(3));
            // An unrecognised run state falls back to INACTIVE, so read entries always have a run
            // state.
            diaaEvent.setRunState(runState == null ? DietAssistantRunStates.INACTIVE : runState);
            diaaEvent.setTargetWeightKg(convertDatabaseToWeight(inCursor.getInt(4)));
            diaaEvent.setTargetDate(inCursor.getLong(5) == 0 ? null : convertDatabaseToDate(inCursor.getLong(5)));
            diaaEvent.setBasicEnergyNeeds(inCursor.getInt(6));
            break;
        default:
            result = new Event();
            break;
        }
        // Type, id and date are set after the switch, so they apply to every subclass.
        result.setType(eventType);
        result.setId(inCursor.getLong(0));
        result.setDate(convertDatabaseToDate(inCursor.getLong(2)));
        return result;
    }

    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider inEntry, final boolean inExcludeId) {
        final Event event = (Event) inEntry;
        final String[] cols = IEventTableProperties.DB_COLUMNS;
        final ContentValues result = new ContentValues();
        if (!inExcludeId) {
            result.put(cols[IEventTableProperties.INDEX_ID], event.getId());
        }
        result.put(cols[IEventTableProperties.INDEX_EVENT_TYPE_ID], event.getType().getId());
        result.put(cols[IEventTableProperties.INDEX_DATE], convertDateToDatabase(event.getDate()));
        // Plain events leave columns 3 to 8 out of the values.
        if (event instanceof EventDietAssistant) {
            final EventDietAssistant diaaEvent = (EventDietAssistant) event;
            // The run state must be non-null here; entries read by convertCursorToEntry always
            // have one.
            result.put(cols[IEventTableProperties.INDEX_RUN_STATE_ID], diaaEvent.getRunState().getId());
            result.put(cols[IEventTableProperties.INDEX_TARGET_WEIGHT], convertWeightToDatabase(diaaEvent.getTargetWeightKg()));
            // A missing target date is stored as 0.
            result.put(cols[IEventTableProperties.INDEX_TARGET_DATE], diaaEvent.getTargetDate() == null ? 0 : convertDateToDatabase(diaaEvent.getTargetDate()));
            result.put(cols[IEventTableProperties.INDEX_BASIC_ENERGY_NEEDS], diaaEvent.getBasicEnergyNeeds());
            result.put(cols[IEventTableProperties.INDEX_JOB_ACTIVITY_ENERGY], 0); // reserved
            result.put(cols[IEventTableProperties.INDEX_FEMALE_CONDITION], -1); // reserved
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
        // Sorting is by the event date in column 2, newest first.
        return 2;
    }

    @Override
    public String getSortOrder() {
        return "DESC";
    }

}
