/*
 * Writes barcode assignments as semicolon-separated rows with three columns: EAN, foodId and
 * uploadFoodId. createProvider turns each cursor row into a BarcodeAssignment through the shared
 * converter, and writeRecord casts the record back and hands it to writeRow, which writes the
 * columns in the same order as the header from beginExport.
 */
package app.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import csv.AbstractCsvExporter;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.database.converter.BarcodeConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class BarcodeAssignmentCsvExporter extends AbstractCsvExporter {

    /**
     * One static converter is shared by every instance of this exporter.
     */
    private static final IDatabaseEntryConverter converter = new BarcodeConverter();
    private final AppLocale locale;

    public BarcodeAssignmentCsvExporter(Context aContext, Handler aResultHandler, String aFolder, String aFilename, AppLocale aLocale) {
        super(aContext, aResultHandler, aFolder, aFilename);
        locale = aLocale;
    }

    @Override
    protected String getExportName() {
        return "barcode assignment";
    }

    @Override
    protected void writeHeader() {
    }

    @Override
    protected void beginExport() {
        // The column header row is written here, starting with "# EAN", while writeHeader stays
        // empty; writeRow must keep this column order.
        write("#");
        write(" EAN");
        write(";");
        write("foodId");
        write(";");
        writeLine("uploadFoodId");
    }

    @Override
    protected void writeRecord(IIdProvider aRecord) {
        writeRow((BarcodeAssignment) aRecord);
    }

    @Override
    protected BarcodeAssignment createProvider(Cursor aCursor) {
        try {
            return (BarcodeAssignment) converter.convertCursorToEntry(aCursor, locale);

        } catch (IllegalArgumentException e) {
            // A cursor row that the converter rejects with IllegalArgumentException yields null
            // instead of propagating the exception.
            return null;
        }
    }

    protected void writeRow(BarcodeAssignment aAssignment) {
        write(aAssignment.getEan());
        write(";");
        write(String.valueOf(aAssignment.getFoodId()));
        write(";");
        writeLine(String.valueOf(aAssignment.getUploadFoodId()));
    }
}
