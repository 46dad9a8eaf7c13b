/*
 * Reads events from CSV text and either inserts them into an ICcnfDatabase or appends them to a
 * caller's List, depending on the medium given to importData. importData checks the header through
 * the inherited readHeader and feeds each non-ignorable line to parseEvent. It stops at the first
 * line that fails to parse, or when the running flag is cleared. parseEvent builds a plain Event,
 * or for the diet-assistant type an EventDietAssistant with its extra columns, and shifts dates by
 * the time zone offset when the constructor flag asks for it. The static compactEvents works on a
 * database directly and rewrites the event table without duplicates.
 */
package app.backup.csv;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.calnenia.android.common.dataimport.DataImportResult;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.data.EventTypes;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.database.converter.EventConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

import csvbase.AbstractCsvImporter;

/**
 * Imports events from CSV data into a database or a list.
 */
public class EventCsvImporter extends AbstractCsvImporter {

    /**
     * When set, parseEvent subtracts the offset returned by DateUtil.getCurrentTimezoneOffset from
     * both the event timestamp and any non-zero diet-assistant target date.
     */
    private final boolean adjustForTimezone;

    /**
     * Constructor.
     * @param context the context
     * @param inputStream the input stream to read from
     * @param adjustForTimezone {@code true} iff timestamps must be shifted by the time zone offset
     */
    public EventCsvImporter(final Context context, final InputStream inputStream, final boolean adjustForTimezone) {
        super(context, inputStream);
        this.adjustForTimezone = adjustForTimezone;
    }

    /**
     * Compacts event data in the given database by sorting out duplicate entries.
     * @param database the database to compact
     */
    public static void compactEvents(final ICcnfDatabase database) {
        // create a new set and fill it with event data
        final Set<Event> noDupeEvents = new TreeSet<>(new Comparator<Event>() {

            @Override
            public int compare(final Event lhs, final Event rhs) {
                // The TreeSet treats two events as duplicates when this returns 0: the same date,
                // the same type, and either both plain events or both diet-assistant events with
                // the same run state. Target weight, target date, energy needs and ID play no part
                // in the comparison.
                if (!lhs.getDate().equals(rhs.getDate())) {
                    return lhs.getDate().compareTo(rhs.getDate());
                }
                if (!lhs.getType().equals(rhs.getType())) {
                    return lhs.getType().compareTo(rhs.getType());
                }
                // A diet-assistant event sorts after a plain event with the same date and type, so
                // the two kinds never count as duplicates of each other.
                if (lhs instanceof EventDietAssistant) {
                    if (rhs instanceof EventDietAssistant) {
                        final EventDietAssistant leftEventDA = (EventDietAssistant) lhs;
                        final EventDietAssistant rightEventDA = (EventDietAssistant) rhs;

                        // compare by run state
                        return leftEventDA.getRunState().compareTo(rightEventDA.getRunState());
                    }
                    return 1;
                } else {
                    if (rhs instanceof EventDietAssistant) {
                        return -1;
                    }
                    // Two plain events with equal date and type are duplicates. Only the first one
                    // added stays, since TreeSet.add does not replace an equal element.
                    return 0;
                }
            }
        });
        final IDatabaseEntryConverter converter = new EventConverter();
        // counter counts every converted event, duplicates included, so comparing it with the set
        // size later shows whether anything was dropped.
        int counter = 0;
        // try-with-resources closes the cursor even if conversion throws. A null cursor or an
        // empty result leaves counter at 0, and the table is not rewritten.
        try (Cursor source = database.getAllEventsAsCursor()) {
            if (source != null && source.moveToFirst()) {
                do {
                    final Event event;
                    // A continue inside this do-while jumps to the moveToNext condition, so
                    // skipped rows still advance the cursor.
                    try {
                        event = (Event) converter.convertCursorToEntry(source, AppLocale.EN);
                        if (event == null) {
                            // this should not happen, but to be on the safe side we'll add a simple check
                            continue;
                        }
                    } catch (final IllegalArgumentException e) {
                        // skip entries that cannot be converted
                        continue;
                    }
                    noDupeEvents.add(event);
                    counter++;
                } while (source.moveToNext());
            }
        }

        // did we remove duplicates?
        if (counter != noDupeEvents.size()) {
            // Example: 10 converted rows containing two matching pairs leave 8 events in the set,
            // so the table is rewritten with those 8 in comparator order.
            Log.i("EventCsvImporter", "Read " + counter + " event entries from database, but only " + noDupeEvents.size()
                + " were unique.");
            // alright, delete all events from database and insert our unique entries
            Log.i("EventCsvImporter", "Compacting event database table...");
            // Clearing and reinserting run inside one exclusive transaction. Success is marked
            // only after every insert has returned, and endExclusiveTransaction runs in any case.
            // Rows that failed conversion were never added to the set, so they are not reinserted.
            database.beginExclusiveTransaction(null);
            try {
                database.clearEvents();
                for (final Event currentEvent : noDupeEvents) {
                    database.insertEvent(currentEvent);
                }
                database.setExclusiveTransactionSuccess();
            } finally {
                database.endExclusiveTransaction();
            }
        }
    }

    /**
     * Tries to parse the given line.
     * @param line the line to parse
     * @return the parsed event, or <code>null</code> if the data could not be parsed
     */
    protected Event parseEvent(final String line) {
        final StringTokenizer st = new StringTokenizer(line, getSeparator());

        // Every event type needs at least 8 tokens. Plain events read only the ID, type ID and
        // timestamp, diet-assistant events read four more, and any tokens past those are ignored.
        if (st.countTokens() < 8) {
            Log.e("EventCsvImporter", "Line from CSV file is too short (is " + st.countTokens() + ", expected 8): " + line);
            return null;
        }

        Event result = null;

        try {
            final long eventId = Long.parseLong(st.nextToken());
            // determine type ID first
            final int eventTypeId = Integer.parseInt(st.nextToken());
            // check whether there is an event type for this ID
            final EventTypes eventType = EventTypes.getTypeForId(eventTypeId);
            // An unknown type ID returns null directly, without going through the exception path.
            if (eventType == null) {
                Log.e("EventCsvImporter", "Unknown event type ID: " + eventTypeId);
                return null;
            }
            final long timestampMs = Long.parseLong(st.nextToken());
            // adjust for time zone?
            final int timezoneOffsetMs;
            // Example: with adjustment on, a timestamp of 7,200,000 and an offset of 3,600,000 for
            // that instant build the DateNoTime from 3,600,000. With adjustment off, the timestamp
            // is used as read.
            if (this.adjustForTimezone) {
                timezoneOffsetMs = DateUtil.getCurrentTimezoneOffset(new Date(timestampMs));
            } else {
                timezoneOffsetMs = 0;
            }
            final DateNoTime eventDate = new DateNoTime(timestampMs - timezoneOffsetMs);

            // Only DIET_ASSISTANT has extra columns; every other type produces a plain Event.
            switch (eventType) {
                case DIET_ASSISTANT:
                    final EventDietAssistant eventDietAssistant = new EventDietAssistant();
                    final DietAssistantRunStates runState = DietAssistantRunStates.getRunStateForId(Integer.parseInt(st.nextToken()));
                    // A run state ID with no matching state falls back to INACTIVE.
                    eventDietAssistant.setRunState(runState == null ? DietAssistantRunStates.INACTIVE : runState);
                    double targetWeightKg = Double.parseDouble(st.nextToken());
                    // This check tests the looked-up state, not the INACTIVE fallback. A
                    // non-positive weight is therefore accepted only when the line carries the ID
                    // that maps to INACTIVE.
                    if ((targetWeightKg <= 0) && !DietAssistantRunStates.INACTIVE.equals(runState)) {
                        Log.e("EventCsvImporter", "Invalid target weight: " + targetWeightKg);
                        return null;
                    }
                    eventDietAssistant.setTargetWeightKg(targetWeightKg);
                    final long targetDateMsec = Long.parseLong(st.nextToken());
                    // adjust for time zone?
                    final int targetDateTimezoneOffsetMs;
                    if (this.adjustForTimezone) {
                        targetDateTimezoneOffsetMs = DateUtil.getCurrentTimezoneOffset(new Date(targetDateMsec));
                    } else {
                        targetDateTimezoneOffsetMs = 0;
                    }
                    // A stored 0 means no target date and becomes null; in that case the offset
                    // computed above goes unused.
                    eventDietAssistant.setTargetDate(targetDateMsec == 0 ? null : new DateNoTime(targetDateMsec - targetDateTimezoneOffsetMs));
                    eventDietAssistant.setBasicEnergyNeeds(Integer.parseInt(st.nextToken()));

                    result = eventDietAssistant;
                    break;
                default:
                    result = new Event();
                    break;
            }

            // ID, type and date are set after the switch so that both branches share them.
            result.setId(eventId);
            result.setType(eventType);
            result.setDate(eventDate);
        } catch (final IllegalArgumentException e) {
            // A malformed number raises NumberFormatException, which is an
            // IllegalArgumentException, and the line yields null.
            result = null;
        }
        return result;
    }

    public DataImportResult importData(final Object importMedium) {
        if (importMedium == null) {
            throw new IllegalArgumentException("importMedium was null");
        }
        final ICcnfDatabase database;
        final List<Event> items;
        // The medium decides the destination: from here on exactly one of database and items is
        // non-null.
        if (importMedium instanceof ICcnfDatabase) {
            database = (ICcnfDatabase) importMedium;
            items = null;
        } else if (importMedium instanceof List) {
            // The cast is unchecked; the element type of the list is not verified.
            items = (List<Event>) importMedium;
            database = null;
        } else {
            throw new IllegalArgumentException("invalid import medium");
        }
        int lineNo = 0;
        try {
            DataImportResult headerImportResult = readHeader();

            // any errors here?
            if (!DataImportResult.SUCCESS.equals(headerImportResult)) {
                return headerImportResult;
            }

            // check cancellation
            if (!running) {
                return DataImportResult.CANCELLED;
            }

            // parse event
            String currentLine;
            do {
                lineNo++;
                currentLine = readLine();
                if ((currentLine != null) && !isIgnorableLine(currentLine)) {
                    final Event event = parseEvent(currentLine);
                    if (event == null) {
                        // failed
                        return DataImportResult.ERROR_READ_ERROR;
                    }

                    // Events added to a list keep the IDs from the file, while events inserted
                    // into the database get ID 0 instead.
                    if (database == null) {
                        items.add(event);
                    } else {
                        event.setId(0L);
                        database.insertEvent(event);
                    }
                    incrementImportedCount();
                }

                // check cancellation
                if (!running) {
                    return DataImportResult.CANCELLED;
                }
            } while (currentLine != null);
        } catch (final IOException e) {
            // lineNo is 0 here if readHeader threw.
            Log.e("EventCsvImporter", "Error while reading events - line: " + lineNo, e);
            return DataImportResult.ERROR_READ_ERROR;
        } finally {
            // This closes the input on every return inside the try, including cancellation and
            // parse failure.
            closeInput();
        }
        Log.i("EventCsvImporter", "Restored " + getImportedCount() + " events.");

        return DataImportResult.SUCCESS;
    }
}
