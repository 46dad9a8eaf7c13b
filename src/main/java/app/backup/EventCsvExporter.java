/*
 * Exports events as semicolon-separated rows of eight columns. Every row starts with ID, type id
 * and date. The other five columns hold diet assistant fields when the event type is
 * DIET_ASSISTANT, and fixed placeholder values otherwise, so each row keeps the header's width
 * from beginExport. createProvider builds each Event through the shared converter, and writeRecord
 * casts it and passes it to writeRow.
 */
package app.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import csv.AbstractCsvExporter;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.database.converter.EventConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class EventCsvExporter extends AbstractCsvExporter {

    private static final IDatabaseEntryConverter converter = new EventConverter();
    private final AppLocale locale;

    public EventCsvExporter(Context aContext, Handler aResultHandler, String aFolder, String aFilename, AppLocale aLocale) {
        super(aContext, aResultHandler, aFolder, aFilename);
        locale = aLocale;
    }

    @Override
    protected String getExportName() {
        return "event";
    }

    @Override
    protected void writeHeader() {
    }

    @Override
    protected void beginExport() {
        write("#");
        write(" ID");
        write(";");
        write("typeId");
        write(";");
        write("date");
        write(";");
        write("runStateId");
        write(";");
        write("targetWeightKg");
        write(";");
        write("targetDate");
        write(";");
        write("basicEnergyNeeds");
        write(";");
        writeLine("jobActivityEnergy");
    }

    @Override
    protected void writeRecord(IIdProvider aRecord) {
        writeRow((Event) aRecord);
    }

    @Override
    protected Event createProvider(Cursor aCursor) {
        try {
            return (Event) converter.convertCursorToEntry(aCursor, locale);

        } catch (IllegalArgumentException e) {
            // A cursor row that the converter rejects with IllegalArgumentException yields null
            // instead of an exception.
            return null;
        }
    }

    protected void writeRow(Event aEvent) {
        write(String.valueOf(aEvent.getId()));
        write(";");
        write(String.valueOf(aEvent.getType().getId()));
        write(";");
        // The date is shifted by DateUtil's offset for that date; for example, getTime() 5000 with
        // an offset of -3600000 is written as -3595000.
        int timezoneOffset = DateUtil.getCurrentTimezoneOffset(aEvent.getDate());
        write(String.valueOf(aEvent.getDate().getTime() + timezoneOffset));
        write(";");
        switch (aEvent.getType()) {
            case DIET_ASSISTANT:
                // The cast relies on every DIET_ASSISTANT event being an EventDietAssistant; any
                // other type would throw ClassCastException.
                EventDietAssistant eventDietAssistant = (EventDietAssistant) aEvent;
                write(String.valueOf(eventDietAssistant.getRunState().getId()));
                write(";");
                write(String.valueOf(eventDietAssistant.getTargetWeightKg()));
                write(";");
                // A missing target date is written as 0, the same value used in this column for
                // events of other types.
                if (eventDietAssistant.getTargetDate() == null) {
                    write("0");
                } else {
                    timezoneOffset = DateUtil.getCurrentTimezoneOffset(eventDietAssistant.getTargetDate());
                    write(String.valueOf(eventDietAssistant.getTargetDate().getTime() + timezoneOffset));
                }
                write(";");
                write(String.valueOf(eventDietAssistant.getBasicEnergyNeeds()));
                write(";");
                // The jobActivityEnergy column is always 0, even for diet assistant events.
                writeLine(String.valueOf(0));
                break;
            default:
                // Events of any other type get the INACTIVE run state id and 0 in each of the
                // other four columns, which is five values in all, matching the five written by
                // the DIET_ASSISTANT branch.
                write(String.valueOf(DietAssistantRunStates.INACTIVE.getId()));
                write(";");
                write("0");
                write(";");
                write("0");
                write(";");
                write("0");
                write(";");
                writeLine("0");
        }
    }
}
