/*
 * Restores daily values from a CSV backup stream: importData reads line by line, parseDailyValue
 * turns each line into a DailyValue, and each value is either appended to a given list or inserted
 * into a given database. The first unparsable line stops the import with a read error. The running
 * flag is checked before the first line and after each one, and once reading starts, the input is
 * closed on every exit.
 */
package app.backup.csv;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import csvbase.AbstractCsvImporter;
import org.calnenia.android.common.dataimport.DataImportResult;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.DailyValue;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;

/**
 * Reads the daily values that {@link app.backup.DailyValuesCsvWriter} writes.
 */
public class DailyValueImporter extends AbstractCsvImporter {

    /**
     * When true, the stored timestamp is shifted back by the offset DateUtil gives for it, undoing
     * the shift DailyValuesCsvWriter adds.
     */
    private final boolean adjustForTimezone;

    public DailyValueImporter(Context ctx, InputStream inputStream, boolean adjustForTimezone) {
        super(ctx, inputStream);
        this.adjustForTimezone = adjustForTimezone;
    }

    /**
     * Needs the four tokens id, date, index and value.
     */
    protected DailyValue parseDailyValue(String line) {
        StringTokenizer tokenizer = new StringTokenizer(line, getSeparator());
        if (tokenizer.countTokens() < 4) {
            Log.e("DailyValueImporter", "Line from CSV file is too short (is " + tokenizer.countTokens() + ", expected 4): " + line);
            return null;
        }
        try {
            long id = Long.parseLong(tokenizer.nextToken());
            long dateMillis = Long.parseLong(tokenizer.nextToken());
            int timeZoneOffset = 0;
            if (adjustForTimezone) {
                // The offset is looked up for the stored millis, not for the shifted result; for
                // example, 4,600,000 with an offset of 3,600,000 gives 1,000,000.
                timeZoneOffset = DateUtil.getCurrentTimezoneOffset(new Date(dateMillis));
            }
            int index = Integer.parseInt(tokenizer.nextToken());
            double value = Double.parseDouble(tokenizer.nextToken());
            return new DailyValue(id, new DateNoTime(dateMillis - timeZoneOffset), index, value);
        } catch (IllegalArgumentException e) {
            // malformed line, or a negative index
            return null;
        }
    }

    @Override
    public DataImportResult importData(Object importMedium) {
        if (importMedium == null) {
            throw new IllegalArgumentException("importMedium was null");
        }
        ICcnfDatabase database = null;
        List<DailyValue> valueList = null;
        // The medium decides the target: a database gets inserts and a list gets the parsed
        // values; the cast does not check the list's element type.
        if (importMedium instanceof ICcnfDatabase) {
            database = (ICcnfDatabase) importMedium;
        } else if (importMedium instanceof List<?>) {
            valueList = (List<DailyValue>) importMedium;
        } else {
            throw new IllegalArgumentException("invalid import medium");
        }
        int lineCounter = 0;
        try {
            DataImportResult res = initImport();
            if (!DataImportResult.SUCCESS.equals(res)) {
                return res;
            }
            if (!running) {
                return DataImportResult.CANCELLED;
            }
            String line;
            // The do-while runs once more for the null that marks the end of input, so lineCounter
            // ends one past the last line read.
            do {
                lineCounter++;
                line = readLine();
                if (line != null && !isIgnoredLine(line)) {
                    DailyValue dailyValue = parseDailyValue(line);
                    if (dailyValue == null) {
                        // Values read before the bad line have already been stored or listed and
                        // stay there.
                        return DataImportResult.ERROR_READ_ERROR;
                    }
                    if (database == null) {
                        valueList.add(dailyValue);
                    } else {
                        // Only the database path clears the ID from the file; the list path keeps
                        // it.
                        dailyValue.setId(0);
                        database.insertDailyValue(dailyValue);
                    }
                    incrementImportedCount();
                }
                if (!running) {
                    return DataImportResult.CANCELLED;
                }
            } while (line != null);
        } catch (IOException e) {
            Log.e("DailyValueImporter", "Error while reading daily values - line: " + lineCounter, e);
            return DataImportResult.ERROR_READ_ERROR;
        } finally {
            closeInput();
        }
        Log.i("DailyValueImporter", "Restored " + getImportedCount() + " daily values.");
        return DataImportResult.SUCCESS;
    }
}
