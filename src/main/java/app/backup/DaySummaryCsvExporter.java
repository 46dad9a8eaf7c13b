/*
 * Exports daily nutrient summaries as semicolon-separated rows of 33 columns: ID, date and 31
 * nutrient values. createProvider turns each cursor row into a DaySummary through the shared
 * converter, and writeRecord casts it for writeRow. writeRow reads each value by its
 * DaySummaryValueIndices constant. The header from beginExport and the value order in writeRow are
 * two hand-kept lists, and they must match position by position.
 */
package app.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import csv.AbstractCsvExporter;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.DaySummary;
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices;
import org.calnenia.ccnf.common.io.database.converter.DaySummaryConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class DaySummaryCsvExporter extends AbstractCsvExporter {

    /**
     * One static converter is shared by every instance of this exporter.
     */
    private static final IDatabaseEntryConverter converter = new DaySummaryConverter();
    private final AppLocale locale;

    public DaySummaryCsvExporter(Context aContext, Handler aResultHandler, String aFolder, String aFilename, AppLocale aLocale) {
        super(aContext, aResultHandler, aFolder, aFilename);
        locale = aLocale;
    }

    @Override
    protected String getExportName() {
        return "summary";
    }

    @Override
    protected void writeHeader() {
    }

    @Override
    protected void beginExport() {
        // The header lists nutrients in its own fixed order, not in index order; kcal, for
        // instance, labels the INDEX_ENERGY value, and vitaminB12 and vitaminB3 come after
        // transFat.
        write("#");
        write(" ID");
        write(";");
        write("date");
        write(";");
        write("water");
        write(";");
        write("kcal");
        write(";");
        write("carb");
        write(";");
        write("iodine");
        write(";");
        write("protein");
        write(";");
        write("cholesterol");
        write(";");
        write("fat");
        write(";");
        write("PUFAs");
        write(";");
        write("natrium");
        write(";");
        write("potassium");
        write(";");
        write("magnesium");
        write(";");
        write("calcium");
        write(";");
        write("iron");
        write(";");
        write("zinc");
        write(";");
        write("vitaminA");
        write(";");
        write("vitaminE");
        write(";");
        write("folicAcid");
        write(";");
        write("vitaminB1");
        write(";");
        write("vitaminB2");
        write(";");
        write("vitaminB6");
        write(";");
        write("vitaminC");
        write(";");
        write("alkaliAcid");
        write(";");
        write("GLYX");
        write(";");
        write("fiber");
        write(";");
        write("sugar");
        write(";");
        write("SFAs");
        write(";");
        write("MUFAs");
        write(";");
        write("transFat");
        write(";");
        write("vitaminB12");
        write(";");
        write("vitaminB3");
        write(";");
        writeLine("alcohol");
    }

    @Override
    protected void writeRecord(IIdProvider aRecord) {
        writeRow((DaySummary) aRecord);
    }

    @Override
    protected DaySummary createProvider(Cursor aCursor) {
        try {
            return (DaySummary) converter.convertCursorToEntry(aCursor, locale);

        } catch (IllegalArgumentException e) {
            // A cursor row that the converter rejects with IllegalArgumentException gives null
            // rather than an exception.
            return null;
        }
    }

    protected void writeRow(DaySummary aSummary) {
        // The ID fills column 1 and the date column 2, and the nutrient values fill columns 3 to
        // 33, with water in column 3 and alcohol in column 33.
        write(String.valueOf(aSummary.getId()));
        write(";");
        // Unlike the date columns of the other exporters in this package, this date is written as
        // raw getTime() milliseconds, with no timezone offset added.
        write(String.valueOf(aSummary.getDate().getTime()));
        write(";");
        // Each value is read by index and written with String.valueOf; a new nutrient must sit
        // here at the same position as its label in beginExport, or every later column shifts by
        // one.
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_WATER)));
        write(";");
        // The kcal column is filled from INDEX_ENERGY.
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_ENERGY)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_CARB)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_IODINE)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_PROTEIN)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_CHOLESTEROL)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_FAT)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_PUFA)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_NATRIUM)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_POTASSIUM)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_MAGNESIUM)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_CALCIUM)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_IRON)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_ZINC)));
        write(";");
        // Vitamins A and E sit between zinc and folic acid, and B1, B2, B6 and C follow folic
        // acid, matching the header order.
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_A)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_E)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_FOLIC_ACID)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B1)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B2)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B6)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_C)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_ALKALI_ACID)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_GLYX)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_FIBER)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_SUGAR)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_SFA)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_MUFA)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_TRANS_FAT)));
        write(";");
        // vitaminB12 and vitaminB3 follow transFat and precede alcohol, as in the header, so the B
        // vitamins are split across two places.
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B12)));
        write(";");
        write(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B3)));
        write(";");
        // Alcohol is the 31st value and the last column, so it alone goes through writeLine.
        writeLine(String.valueOf(aSummary.getValue(DaySummaryValueIndices.INDEX_ALCOHOL)));
    }
}
