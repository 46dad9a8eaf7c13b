/*
 * Reads sport rows from a CSV backup and either inserts them into a database or appends them to a
 * list supplied by the caller. importData calls initImport, reads lines until readLine returns
 * null, skips ignored lines and converts every other line with parseSport. A line that parseSport
 * rejects, including a sport that is not editable, ends the import with a read error, and rows
 * stored before it remain. The running flag is checked before the loop and after each line, and
 * closeInput runs on every exit.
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
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import csvbase.AbstractCsvImporter;

public class SportCsvImporter extends AbstractCsvImporter {

    private static final String LOG_TAG = "SportCsvImporter";

    public SportCsvImporter(@NonNull final Context context, @NonNull final InputStream inputStream) {
        super(context, inputStream);
    }

    @Nullable
    protected Sport parseSport(@NonNull final String pLine) {
        // Six fields are required: id, category id, name, MET, kcal per hour and the training
        // distance flag. A deleted flag, a description and three more category ids may follow.
        // StringTokenizer returns no empty tokens, so an empty field moves every following value
        // one place forward.
        final StringTokenizer tokenizer = new StringTokenizer(pLine, getSeparators());
        if (tokenizer.countTokens() < 6) {
            Log.e(LOG_TAG, "Line from CSV file is too short (is " + tokenizer.countTokens()
                    + ", expected 6): " + pLine);
            return null;
        }
        final Sport result = new Sport();
        try {
            // isEditable is checked right after the id is set and before any other field is read.
            // A sport that is not editable yields null and so stops the whole import.
            result.setId(Long.parseLong(tokenizer.nextToken()), false);
            if (!result.isEditable()) {
                Log.e(LOG_TAG, "Sport is not editable, maybe invalid ID: " + pLine);
                return null;
            }
            result.setCategoryId(Long.parseLong(tokenizer.nextToken()));
            result.setName(tokenizer.nextToken().trim());
            result.setMet(Double.parseDouble(tokenizer.nextToken()));
            result.setKcalPerHour(Double.parseDouble(tokenizer.nextToken()));
            // Any non-zero integer, a negative one included, turns the training distance display
            // on; a value that is not a number fails the line.
            result.setDisplayTrainingDistance(0 != Integer.parseInt(tokenizer.nextToken()));
            if (tokenizer.hasMoreTokens()) {
                // A deleted flag that is present but not a number fails the whole line, unlike the
                // extra category ids below.
                result.setDeleted(0 != Integer.parseInt(tokenizer.nextToken()));
            } else {
                // the deleted flag is optional
                result.setDeleted(false);
            }
            if (tokenizer.hasMoreTokens()) {
                result.setDescription(tokenizer.nextToken().trim());
            } else {
                // the description is optional
                result.setDescription("");
            }
            if (tokenizer.hasMoreTokens()) {
                // An extra category id that cannot be parsed falls back to -1 instead of rejecting
                // the line; -1 is the same value used when the id is missing.
                try {
                    result.setCategoryId2(Long.parseLong(tokenizer.nextToken()));
                } catch (NumberFormatException e) {
                    result.setCategoryId2(-1L);
                }
            } else {
                // no category id defined
                result.setCategoryId2(-1L);
            }
            if (tokenizer.hasMoreTokens()) {
                try {
                    result.setCategoryId3(Long.parseLong(tokenizer.nextToken()));
                } catch (NumberFormatException e) {
                    result.setCategoryId3(-1L);
                }
            } else {
                // no category id defined
                result.setCategoryId3(-1L);
            }
            if (tokenizer.hasMoreTokens()) {
                try {
                    result.setCategoryId4(Long.parseLong(tokenizer.nextToken()));
                } catch (NumberFormatException e) {
                    result.setCategoryId4(-1L);
                }
            } else {
                // no category id defined
                result.setCategoryId4(-1L);
            }
        } catch (IllegalArgumentException e) {
            // This catches NumberFormatException from the required numbers and the deleted flag,
            // so the line yields null.
            return null;
        }
        return result;
    }

    @NonNull
    public DataImportResult importData(@NonNull final Object pImportMedium) {
        // Only a database or a list is accepted; the list is cast unchecked and must accept Sport
        // elements.
        if (pImportMedium == null) {
            throw new IllegalArgumentException("importMedium was null");
        }
        final ICcnfDatabase targetDatabase;
        final List<Sport> targetList;
        if (pImportMedium instanceof ICcnfDatabase) {
            targetDatabase = (ICcnfDatabase) pImportMedium;
            targetList = null;
        } else if (pImportMedium instanceof List<?>) {
            targetDatabase = null;
            targetList = (List<Sport>) pImportMedium;
        } else {
            throw new IllegalArgumentException("invalid import medium");
        }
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
            String line;
            do {
                // lineCount also counts ignored lines and is raised before each read, so on
                // IOException the logged value is the 1-based number of the line whose read
                // failed.
                lineCount++;
                line = readLine();
                if (line != null && !isIgnoredLine(line)) {
                    final Sport sport = parseSport(line);
                    if (sport == null) {
                        return DataImportResult.ERROR_READ_ERROR;
                    }
                    if (targetDatabase == null) {
                        targetList.add(sport);
                    } else {
                        // The sport is inserted with the id read from the file.
                        targetDatabase.insertSport(sport);
                    }
                    incrementImportedCount();
                }
                if (!running) {
                    return DataImportResult.CANCELLED;
                }
            } while (line != null);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error while reading sports - line: " + lineCount, e);
            return DataImportResult.ERROR_READ_ERROR;
        } finally {
            // This also runs after the early returns for a parse failure or a cancel.
            closeInput();
        }
        Log.i(LOG_TAG, "Restored " + getImportedCount() + " sports.");
        return DataImportResult.SUCCESS;
    }

}
