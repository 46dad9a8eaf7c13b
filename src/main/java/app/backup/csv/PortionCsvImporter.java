/*
 * Reads portion rows from a CSV backup stream and either inserts them into a database or appends
 * them to a list supplied by the caller. importData first calls initImport, then reads lines until
 * readLine returns null and skips every line that isIgnoredLine accepts. Each remaining line
 * becomes a Portion through parsePortion and is counted. The first line that fails to parse ends
 * the import with a read error, and rows stored before it stay in place. The running flag is
 * checked before the loop and after every line, and closeInput runs on every exit.
 */
package app.backup.csv;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.StringTokenizer;

import org.calnenia.android.common.dataimport.DataImportResult;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import csvbase.AbstractCsvImporter;

public class PortionCsvImporter extends AbstractCsvImporter {

    private static final String LOG_TAG = "PortionCsvImporter";

    public PortionCsvImporter(@NonNull final Context context, @NonNull final InputStream inputStream) {
        super(context, inputStream);
    }

    @Nullable
    protected Portion parsePortion(@NonNull final String pLine) {
        // StringTokenizer treats each separator character as a delimiter and returns no empty
        // tokens, so adjacent separators do not make an empty field. The six required fields are
        // id, food id, portion factor, unit id, custom unit and weight or volume, and an optional
        // seventh field holds the read-only flag.
        final StringTokenizer tokenizer = new StringTokenizer(pLine, getSeparators());
        if (tokenizer.countTokens() < 6) {
            Log.e(LOG_TAG, "Line from CSV file is too short (is " + tokenizer.countTokens()
                    + ", expected 6): " + pLine);
            return null;
        }
        final Portion result = new Portion();
        try {
            result.setId(Long.parseLong(tokenizer.nextToken()));
            result.setFoodId(Long.parseLong(tokenizer.nextToken()));
            result.setPortionFactor(Double.parseDouble(tokenizer.nextToken()));
            final PredefinedPortionUnit predefinedPortionUnit = PredefinedPortionUnit
                    .getUnitForId(Integer.parseInt(tokenizer.nextToken()));
            result.setPredefinedPortionUnit(predefinedPortionUnit);
            // The custom unit is kept only when the unit id maps to UNDEFINED and the trimmed text
            // is not empty; any predefined unit, or blank text such as "  ", makes it null.
            String customUnit = tokenizer.nextToken().trim();
            if (!PredefinedPortionUnit.UNDEFINED.equals(predefinedPortionUnit)
                    || customUnit.isEmpty()) {
                customUnit = null;
            }
            result.setCustomUnit(customUnit);
            result.setWeightOrVolume(Double.parseDouble(tokenizer.nextToken()));
            if (tokenizer.hasMoreTokens()) {
                final String readOnlyAsString = tokenizer.nextToken();
                // A read-only value that is not a number falls back to false instead of rejecting
                // the line; "1" gives true, while "0" or "-1" gives false.
                try {
                    result.setReadOnly(Integer.parseInt(readOnlyAsString) > 0);
                } catch (NumberFormatException e) {
                    result.setReadOnly(false);
                }
            } else {
                // the read-only flag is optional
                result.setReadOnly(false);
            }
        } catch (IllegalArgumentException e) {
            // NumberFormatException from any required numeric field is an
            // IllegalArgumentException, so such a line yields null and importData reports a read
            // error.
            return null;
        }
        return result;
    }

    public @NonNull
    DataImportResult importData(@NonNull final Object pImportMedium) {
        // Only a database or a list is accepted; the list is cast unchecked, so it must accept
        // Portion elements.
        if (pImportMedium == null) {
            throw new IllegalArgumentException("importMedium was null");
        }
        final ICcnfDatabase targetDatabase;
        final List<Portion> targetList;
        if (pImportMedium instanceof ICcnfDatabase) {
            targetDatabase = (ICcnfDatabase) pImportMedium;
            targetList = null;
        } else if (pImportMedium instanceof List<?>) {
            targetDatabase = null;
            targetList = (List<Portion>) pImportMedium;
        } else {
            throw new IllegalArgumentException("invalid import medium");
        }
        String line;
        int lineCount = 0;
        try {
            DataImportResult result;
            result = initImport();
            if (!DataImportResult.SUCCESS.equals(result)) {
                return result;
            }
            if (!running) {
                return DataImportResult.CANCELLED;
            }
            do {
                // lineCount also counts ignored lines and is raised before each read, so on
                // IOException the logged value is the 1-based number of the line whose read
                // failed.
                lineCount++;
                line = readLine();
                if (line != null && !isIgnoredLine(line)) {
                    final Portion portion = parsePortion(line);
                    if (portion == null) {
                        return DataImportResult.ERROR_READ_ERROR;
                    }
                    if (targetDatabase == null) {
                        targetList.add(portion);
                    } else {
                        // The id read from the file is replaced by 0 before the database insert,
                        // while list targets keep the id from the file.
                        portion.setId(0L);
                        targetDatabase.insertPortion(portion);
                    }
                    incrementImportedCount();
                }
                if (!running) {
                    return DataImportResult.CANCELLED;
                }
            } while (line != null);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error while reading portions - line: " + lineCount, e);
            return DataImportResult.ERROR_READ_ERROR;
        } finally {
            // This also runs after the early returns for a parse failure or a cancel, so the input
            // is closed on every path.
            closeInput();
        }
        Log.i(LOG_TAG, "Restored " + getImportedCount() + " portions.");
        return DataImportResult.SUCCESS;
    }

}
