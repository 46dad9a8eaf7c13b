/*
 * Writes daily values as CSV for a backup: beginExport emits a '#' column line, then each cursor
 * row is converted by createProvider and printed by writeRow as id, date, index and value,
 * separated by ';'.
 */
package app.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import csv.AbstractCsvExporter;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.DailyValue;
import org.calnenia.ccnf.common.io.database.converter.DailyValueConverter;
import org.calnenia.ccnf.common.io.prefs.AppLocale;
import org.calnenia.ccnf.common.io.prefs.IPreferencesDefaults;

/**
 * Exports daily values, one ';'-separated line per record, after a column line that starts with
 * '#'. {@link app.backup.csv.DailyValueImporter} reads them back.
 */
public class DailyValuesCsvWriter extends AbstractCsvExporter {

    private static final DailyValueConverter converter = new DailyValueConverter();

    public DailyValuesCsvWriter(Context aContext, Handler aResultHandler, String aFolder, String aFilename) {
        super(aContext, aResultHandler, aFolder, aFilename);
    }

    @Override
    protected String getExportName() {
        return "daily value";
    }

    @Override
    protected void writeHeader() {
    }

    @Override
    protected void beginExport() {
        // The column names must stay in writeRow's order, because DailyValueImporter reads the
        // fields by position.
        write("#");
        write(" ID");
        write(";");
        write("date");
        write(";");
        write("index");
        write(";");
        writeLine("value");
    }

    @Override
    protected void writeRecord(IIdProvider aRecord) {
        writeRow((DailyValue) aRecord);
    }

    @Override
    protected DailyValue createProvider(Cursor aCursor) {
        try {
            // Daily values do not depend on the database locale.
            return (DailyValue) converter.convertCursorToEntry(aCursor,
                    AppLocale.getLocaleForAcronym(IPreferencesDefaults.DEFAULT_DB_LOCALE));
        } catch (IllegalArgumentException e) {
            // A row the converter rejects with IllegalArgumentException yields null instead of the
            // exception leaving this method.
            return null;
        }
    }

    protected void writeRow(DailyValue aValue) {
        write(String.valueOf(aValue.getId()));
        write(";");
        // The date is shifted by the offset DateUtil gives for it; with timezone adjustment on,
        // DailyValueImporter subtracts the offset for the read value. Example: 1,000,000 ms with
        // an offset of 3,600,000 is written as 4,600,000.
        int timezoneOffset = DateUtil.getCurrentTimezoneOffset(aValue.getDate());
        write(String.valueOf(aValue.getDate().getTime() + timezoneOffset));
        write(";");
        write(String.valueOf(aValue.getIndex()));
        write(";");
        writeLine(String.valueOf(aValue.getValue()));
    }
}
