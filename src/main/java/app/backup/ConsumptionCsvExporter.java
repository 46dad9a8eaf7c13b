/*
 * Exports consumption entries as semicolon-separated rows of eight columns: ID, amount, foodId,
 * date, changeDate, extId, isFromFood and comment. createProvider turns each cursor row into a
 * Consumption through the shared converter. writeRecord casts the record and writes it through
 * writeRow, in the column order of the header from beginExport.
 */
package app.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import csv.AbstractCsvExporter;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.database.converter.ConsumptionConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class ConsumptionCsvExporter extends AbstractCsvExporter {

    private static final IDatabaseEntryConverter converter = new ConsumptionConverter();
    private final AppLocale locale;

    public ConsumptionCsvExporter(Context aContext, Handler aResultHandler, String aFolder, String aFilename, AppLocale aLocale) {
        super(aContext, aResultHandler, aFolder, aFilename);
        locale = aLocale;
    }

    @Override
    protected String getExportName() {
        return "consumption";
    }

    @Override
    protected void writeHeader() {
    }

    @Override
    protected void beginExport() {
        write("#");
        write(" ID");
        write(";");
        write("amount");
        write(";");
        write("foodId");
        write(";");
        write("date");
        write(";");
        write("changeDate");
        write(";");
        write("extId");
        write(";");
        write("isFromFood");
        write(";");
        writeLine("comment");
    }

    @Override
    protected void writeRecord(IIdProvider aRecord) {
        writeRow((Consumption) aRecord);
    }

    @Override
    protected Consumption createProvider(Cursor aCursor) {
        try {
            return (Consumption) converter.convertCursorToEntry(aCursor, locale);

        } catch (IllegalArgumentException e) {
            // A cursor row that the converter rejects with IllegalArgumentException yields null
            // instead of throwing.
            return null;
        }
    }

    protected void writeRow(Consumption aConsumption) {
        write(String.valueOf(aConsumption.getId()));
        write(";");
        write(String.valueOf(aConsumption.getAmount()));
        write(";");
        write(String.valueOf(aConsumption.getFoodId()));
        write(";");
        // The date is written as epoch milliseconds plus DateUtil's offset for that date; for
        // example, getTime() 2000 with an offset of 7200000 gives 7202000.
        int timezoneOffset = DateUtil.getCurrentTimezoneOffset(aConsumption.getDate());
        write(String.valueOf(aConsumption.getDate().getTime() + timezoneOffset));
        write(";");
        // The offset is recomputed from changeDate rather than reused from date, so each timestamp
        // is shifted by the offset for its own date.
        timezoneOffset = DateUtil.getCurrentTimezoneOffset(aConsumption.getChangeDate());
        write(String.valueOf(aConsumption.getChangeDate().getTime() + timezoneOffset));
        write(";");
        write(String.valueOf(aConsumption.getExternalId()));
        write(";");
        // The flag is stored as 1 or 0, not as true or false.
        write(aConsumption.isFromFood() ? "1" : "0");
        write(";");
        // The comment is the last column, so after sanitize and blankToSpace it goes through
        // writeLine instead of write.
        writeLine(blankToSpace(sanitize(aConsumption.getComment())));
    }
}
