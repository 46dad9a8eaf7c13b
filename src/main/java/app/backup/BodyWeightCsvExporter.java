/*
 * Exports body weight entries as semicolon-separated rows of 18 columns, from ID to calf.
 * createProvider turns each cursor row into a BodyWeight through the shared converter. accept then
 * filters the entry through isExportable, using the excludeGarmeRa flag fixed at construction.
 * writeRecord casts the entry and hands it to writeRow. beginExport writes the header row, and
 * writeRow must match its columns one for one.
 */
package app.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import csv.AbstractCsvExporter;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.database.converter.BodyWeightConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class BodyWeightCsvExporter extends AbstractCsvExporter {

    private static final IDatabaseEntryConverter converter = new BodyWeightConverter();
    private final AppLocale locale;
    /**
     * When true, entries whose secondary server status isGarmeRaEntry accepts are left out; it is
     * set once in the constructor and never changed.
     */
    private final boolean excludeGarmeRa;

    public BodyWeightCsvExporter(Context aContext, Handler aResultHandler, String aFolder, String aFilename, AppLocale aLocale, boolean aExcludeGarmeRa) {
        super(aContext, aResultHandler, aFolder, aFilename);
        locale = aLocale;
        excludeGarmeRa = aExcludeGarmeRa;
    }

    @Override
    protected boolean accept(IIdProvider aEntry) {
        // The cast assumes every entry passed in is a BodyWeight; any other type throws
        // ClassCastException.
        return isExportable((BodyWeight) aEntry);
    }

    @Override
    protected String getExportName() {
        return "body weight";
    }

    @Override
    protected void writeHeader() {
    }

    @Override
    protected void beginExport() {
        // The header starts with "# ID" and lists 18 columns; writeRow writes the values in this
        // same order, so a column added here needs its value at the same position there, or every
        // later column shifts.
        write("#");
        write(" ID");
        write(";");
        write("weight");
        write(";");
        write("bodyfat");
        write(";");
        write("date");
        write(";");
        write("BMI");
        write(";");
        write("comment");
        write(";");
        write("muscles");
        write(";");
        write("water");
        write(";");
        write("hip");
        write(";");
        write("waist");
        write(";");
        write("secServerStatus");
        write(";");
        write("secServerSource");
        write(";");
        write("chest");
        write(";");
        write("underbust");
        write(";");
        write("upperArm");
        write(";");
        write("thigh");
        write(";");
        write("knee");
        write(";");
        writeLine("calf");
    }

    @Override
    protected void writeRecord(IIdProvider aRecord) {
        writeRow((BodyWeight) aRecord);
    }

    /**
     * An entry with no secondary server status is always exported. A Google Health entry is
     * skipped only when excludeGarmeRa is set. Every other entry is exported.
     */
    protected boolean isExportable(BodyWeight aBodyWeight) {
        SecondaryServerStatus status = aBodyWeight.getSecondaryServerStatus();
        if (status == null) {
            return true;
        }
        if (SecondaryServerStatus.isGarmeRaEntry(status) && excludeGarmeRa) {
            return false;
        }
        return true;
    }

    @Override
    protected BodyWeight createProvider(Cursor aCursor) {
        try {
            return (BodyWeight) converter.convertCursorToEntry(aCursor, locale);

        } catch (IllegalArgumentException e) {
            // A cursor row that the converter rejects with IllegalArgumentException yields null
            // rather than propagating the exception.
            return null;
        }
    }

    protected void writeRow(BodyWeight aWeight) {
        write(String.valueOf(aWeight.getId()));
        write(";");
        write(String.valueOf(aWeight.getWeightKg()));
        write(";");
        write(String.valueOf(aWeight.getBodyFatPercentage()));
        write(";");
        // The date is written as epoch milliseconds plus the offset DateUtil returns for that same
        // date; for example, getTime() 1000 with an offset of 3600000 is written as 3601000.
        int timezoneOffset = DateUtil.getCurrentTimezoneOffset(aWeight.getDate());
        write(String.valueOf(aWeight.getDate().getTime() + timezoneOffset));
        write(";");
        // BMI column is always written as 0
        write("0");
        write(";");
        // The comment is the only field run through sanitize and then blankToSpace; the other
        // columns are numbers produced by String.valueOf.
        write(blankToSpace(sanitize(aWeight.getComment())));
        write(";");
        write(String.valueOf(aWeight.getMusclePercentage()));
        write(";");
        write(String.valueOf(aWeight.getWaterPercentage()));
        write(";");
        write(String.valueOf(aWeight.getHipCm()));
        write(";");
        write(String.valueOf(aWeight.getWaistCm()));
        write(";");
        // Status and source are written as their numeric getValue() codes, not as names.
        write(String.valueOf(aWeight.getSecondaryServerStatus().getValue()));
        write(";");
        write(String.valueOf(aWeight.getSecondaryServerSource().getValue()));
        write(";");
        write(String.valueOf(aWeight.getChestCm()));
        write(";");
        write(String.valueOf(aWeight.getUnderbustCm()));
        write(";");
        write(String.valueOf(aWeight.getUpperArmCm()));
        write(";");
        write(String.valueOf(aWeight.getThighCm()));
        write(";");
        write(String.valueOf(aWeight.getKneeCm()));
        write(";");
        writeLine(String.valueOf(aWeight.getCalfCm()));
    }
}
