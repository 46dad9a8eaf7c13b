/*
 * Writes trainings as CSV for a backup: beginExport emits the '#' column line, accept filters the
 * records, createProvider converts cursor rows with the given locale, and writeRow prints eleven
 * ';'-separated fields in the column line's order.
 */
package app.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import csv.AbstractCsvExporter;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.TrainingConverter;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * Exports trainings, one ';'-separated line per record, after a column line that starts with
 * '#'. {@link app.backup.csv.TrainingImporter} reads them back.
 */
public class TrainingCsvWriter extends AbstractCsvExporter {

    private static final IDatabaseEntryConverter converter = new TrainingConverter();
    private final AppLocale locale;
    /**
     * When true, accept drops trainings whose server status SecondaryServerStatus.isGarmeRaEntry
     * marks.
     */
    private final boolean excludeGarmeRa;

    public TrainingCsvWriter(Context aContext, Handler aResultHandler, String aFolder, String aFilename, AppLocale aLocale, boolean aExcludeGarmeRa) {
        super(aContext, aResultHandler, aFolder, aFilename);
        locale = aLocale;
        excludeGarmeRa = aExcludeGarmeRa;
    }

    @Override
    protected boolean accept(IIdProvider aEntry) {
        SecondaryServerStatus status = ((Training) aEntry).getSecondaryServerStatus();
        // A training is kept if it has no status, if the exclusion is off, or if its status is not
        // such an entry, so a null status always passes.
        return status == null || !excludeGarmeRa || !SecondaryServerStatus.isGarmeRaEntry(status);
    }

    @Override
    protected String getExportName() {
        return "training";
    }

    @Override
    protected void writeHeader() {
    }

    @Override
    protected void beginExport() {
        // TrainingImporter reads the fields by position and needs the first seven, ID to
        // changeDate, so the order here and in writeRow must match.
        write("#");
        write(" ID");
        write(";");
        write("sportId");
        write(";");
        write("duration");
        write(";");
        write("kcal");
        write(";");
        write("distance");
        write(";");
        write("date");
        write(";");
        write("changeDate");
        write(";");
        write("extId");
        write(";");
        write("secServerStatus");
        write(";");
        write("secServerSource");
        write(";");
        writeLine("comment");
    }

    @Override
    protected void writeRecord(IIdProvider aRecord) {
        writeRow((Training) aRecord);
    }

    @Override
    protected Training createProvider(Cursor aCursor) {
        try {
            return (Training) converter.convertCursorToEntry(aCursor, locale);
        } catch (IllegalArgumentException e) {
            // A cursor row the converter rejects with IllegalArgumentException gives null rather
            // than throwing.
            return null;
        }
    }

    protected void writeRow(Training aTraining) {
        write(String.valueOf(aTraining.getId()));
        write(";");
        write(String.valueOf(aTraining.getSportId()));
        write(";");
        write(String.valueOf(aTraining.getDuration()));
        write(";");
        write(String.valueOf(aTraining.getIndividualKcal()));
        write(";");
        write(String.valueOf(aTraining.getDistance()));
        write(";");
        // Each of the two dates gets the offset DateUtil gives for it added; TrainingImporter
        // subtracts it again when told to adjust. Example: 2,000,000 ms with an offset of
        // 7,200,000 is written as 9,200,000.
        int timezoneOffset = DateUtil.getCurrentTimezoneOffset(aTraining.getDate());
        write(String.valueOf(aTraining.getDate().getTime() + timezoneOffset));
        write(";");
        timezoneOffset = DateUtil.getCurrentTimezoneOffset(aTraining.getChangeDate());
        write(String.valueOf(aTraining.getChangeDate().getTime() + timezoneOffset));
        write(";");
        write(String.valueOf(aTraining.getExternalId()));
        write(";");
        // Status and source are written as their numeric values, which the importer maps back with
        // getStatusForValue and getSourceForValue.
        write(String.valueOf(aTraining.getSecondaryServerStatus().getValue()));
        write(";");
        write(String.valueOf(aTraining.getSecondaryServerSource().getValue()));
        write(";");
        // The comment goes last and passes through sanitize and blankToSpace; the importer trims
        // this token.
        writeLine(blankToSpace(sanitize(aTraining.getComment())));
    }
}
