/*
 * Reads day summaries from CSV text and inserts them into an ICcnfDatabase. importData first lets
 * the inherited readHeader check the header. It then reads lines one at a time, hands each
 * non-ignorable line to parseSummary and inserts every parsed summary, counting it through the
 * inherited imported counter. The running flag is checked after the header and after every line,
 * so a cancellation stops the import between lines. Once the medium checks pass, the finally block
 * closes the input on each exit from the header and read phase.
 */
package app.backup.csv;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import org.calnenia.android.common.dataimport.DataImportResult;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.io.data.DaySummary;
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;

import csvbase.AbstractCsvImporter;

/**
 * Imports day summaries from CSV data into a database.
 */
public class DaySummaryCsvImporter extends AbstractCsvImporter {

    /**
     * Constructor.
     * @param context the context of the application
     * @param inputStream the input stream to read from
     */
    public DaySummaryCsvImporter(final Context context, final InputStream inputStream) {
        super(context, inputStream);
    }

    /**
     * @param line the line to parse
     * @return the resulting day summary, or <code>null</code> if the line could not be parsed
     */
    protected DaySummary parseSummary(final String line) {
        // Tokens are split on the inherited separator. StringTokenizer merges adjacent separators
        // and drops empty fields, so an empty column is not counted as a token and shifts every
        // later value one place to the left.
        final StringTokenizer st = new StringTokenizer(line, getSeparator());

        // 25 tokens are required: the ID, the date and 23 values from water to glyx. Checking this
        // first keeps the unguarded nextToken calls below from running out of tokens. A line with
        // 33 or more tokens fills all eight optional values, and any tokens past 33 are ignored.
        if (st.countTokens() < 25) {
            Log.e("DaySummaryCsvImporter", "Line from CSV file is too short (is " + st.countTokens() + ", expected 25): " + line);
            return null;
        }

        DaySummary result;

        // NumberFormatException is a subclass of IllegalArgumentException, so any token that is
        // not a valid number ends in the catch below with a null result.
        try {
            // Tokens are consumed strictly in column order: ID, date, the 23 required values, then
            // up to eight optional ones.
            result = new DaySummary();

            // ID
            result.setId(Long.parseLong(st.nextToken()));

            // date
            result.setDate(new DateNoTime(Long.parseLong(st.nextToken())));

            // values
            result.setValue(DaySummaryValueIndices.INDEX_WATER,       Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_ENERGY,      Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_CARB,        Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_IODINE,      Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_PROTEIN,     Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_CHOLESTEROL, Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_FAT,         Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_PUFA,        Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_NATRIUM,     Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_POTASSIUM,   Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_MAGNESIUM,   Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_CALCIUM,     Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_IRON,        Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_ZINC,        Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_VITAMIN_A,   Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_VITAMIN_E,   Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_FOLIC_ACID,  Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_VITAMIN_B1,  Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_VITAMIN_B2,  Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_VITAMIN_B6,  Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_VITAMIN_C,   Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_ALKALI_ACID, Double.parseDouble(st.nextToken()));
            result.setValue(DaySummaryValueIndices.INDEX_GLYX,        Double.parseDouble(st.nextToken()));

            // optional values, -1 if missing
            if (st.hasMoreTokens()) {
                // Each trailing column is read only if it is present, so lines with 25 to 32
                // tokens still parse. Example: a 27-token line sets fiber and sugar from the file
                // and stores -1 for SFA, MUFA, trans fat, B12, B3 and alcohol.
                result.setValue(DaySummaryValueIndices.INDEX_FIBER,     Double.parseDouble(st.nextToken()));
            } else {
                result.setValue(DaySummaryValueIndices.INDEX_FIBER,     -1);
            }
            if (st.hasMoreTokens()) {
                result.setValue(DaySummaryValueIndices.INDEX_SUGAR,     Double.parseDouble(st.nextToken()));
            } else {
                result.setValue(DaySummaryValueIndices.INDEX_SUGAR,     -1);
            }
            if (st.hasMoreTokens()) {
                result.setValue(DaySummaryValueIndices.INDEX_SFA,       Double.parseDouble(st.nextToken()));
            } else {
                result.setValue(DaySummaryValueIndices.INDEX_SFA,       -1);
            }
            if (st.hasMoreTokens()) {
                result.setValue(DaySummaryValueIndices.INDEX_MUFA,      Double.parseDouble(st.nextToken()));
            } else {
                result.setValue(DaySummaryValueIndices.INDEX_MUFA,      -1);
            }
            if (st.hasMoreTokens()) {
                result.setValue(DaySummaryValueIndices.INDEX_TRANS_FAT, Double.parseDouble(st.nextToken()));
            } else {
                result.setValue(DaySummaryValueIndices.INDEX_TRANS_FAT, -1);
            }
            if (st.hasMoreTokens()) {
                result.setValue(DaySummaryValueIndices.INDEX_VITAMIN_B12,       Double.parseDouble(st.nextToken()));
            } else {
                result.setValue(DaySummaryValueIndices.INDEX_VITAMIN_B12,       -1);
            }
            if (st.hasMoreTokens()) {
                result.setValue(DaySummaryValueIndices.INDEX_VITAMIN_B3,        Double.parseDouble(st.nextToken()));
            } else {
                result.setValue(DaySummaryValueIndices.INDEX_VITAMIN_B3,        -1);
            }
            if (st.hasMoreTokens()) {
                result.setValue(DaySummaryValueIndices.INDEX_ALCOHOL,           Double.parseDouble(st.nextToken()));
            } else {
                result.setValue(DaySummaryValueIndices.INDEX_ALCOHOL,           -1);
            }

        } catch (final IllegalArgumentException e) {
            // A failed parse is reported as null rather than thrown, and importData turns that
            // null into ERROR_READ_ERROR.
            result = null;
        }

        return result;
    }

    public DataImportResult importData(final Object importMedium) {
        // Both checks throw instead of returning a DataImportResult, and they run before the try
        // block.
        if (importMedium == null) {
            throw new IllegalArgumentException("database was null");
        }
        if (!(importMedium instanceof ICcnfDatabase)) {
            throw new IllegalArgumentException("invalid database access class");
        }
        final ICcnfDatabase database = (ICcnfDatabase) importMedium;
        // lineNo counts read attempts after the header, starting at 1, and is used only in the
        // IOException log message.
        int lineNo = 0;
        try {
            DataImportResult headerImportResult = readHeader();

            // any errors here?
            if (!DataImportResult.SUCCESS.equals(headerImportResult)) {
                // Any header result other than SUCCESS is passed back unchanged, and nothing is
                // inserted.
                return headerImportResult;
            }

            // check cancellation
            if (!running) {
                return DataImportResult.CANCELLED;
            }

            // parse summaries
            String currentLine;
            // The loop ends only after readLine has returned null, and that last pass still goes
            // through the cancellation check.
            do {
                lineNo++;
                currentLine = readLine();
                // A null line marks the end of input. Lines that isIgnorableLine accepts are
                // skipped without being parsed or counted.
                if ((currentLine != null) && !isIgnorableLine(currentLine)) {
                    // The first line that cannot be parsed aborts the whole import with
                    // ERROR_READ_ERROR. Summaries inserted for earlier lines are not removed here.
                    final DaySummary summary = parseSummary(currentLine);
                    if (summary == null) {
                        // parsing failed
                        return DataImportResult.ERROR_READ_ERROR;
                    }
                    // The ID read from the file is replaced with 0 before insertion, so the parsed
                    // ID is never passed to insertDaySummary.
                    summary.setId(0);

                    // OK -> insert!
                    database.insertDaySummary(summary);
                    // The count rises only after the insert call has returned, and it feeds the
                    // final log message.
                    incrementImportedCount();
                }

                // check cancellation
                if (!running) {
                    return DataImportResult.CANCELLED;
                }
            } while (currentLine != null);

        } catch (final IOException e) {
            // lineNo is 0 here if readHeader threw; otherwise it is the number of the read attempt
            // that failed.
            Log.e("DaySummaryCsvImporter", "Error while reading day summaries - line: " + lineNo, e);
            return DataImportResult.ERROR_READ_ERROR;
        } finally {
            // This runs on every return inside the try, including cancellation and parse failure.
            closeInput();
        }
        Log.i("DaySummaryCsvImporter", "Restored " + getImportedCount() + " day summary entries.");
        return DataImportResult.SUCCESS;
    }
}
