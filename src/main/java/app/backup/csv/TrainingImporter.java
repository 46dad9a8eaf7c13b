/*
 * Restores trainings from a CSV backup stream: importData reads line by line, parseTraining turns
 * each line into a Training, and each training is appended to a given list or inserted into a
 * given database. Any unparsable line stops the import with a read error. The running flag is
 * checked before the first line and after each one, and once reading starts, the input is closed
 * on every exit.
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
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.SecondaryServerSource;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;

/**
 * Reads the trainings that {@link app.backup.TrainingCsvWriter} writes.
 */
public class TrainingImporter extends AbstractCsvImporter {

    private final boolean adjustForTimezone;

    public TrainingImporter(Context ctx, InputStream inputStream, boolean adjustForTimezone) {
        super(ctx, inputStream);
        this.adjustForTimezone = adjustForTimezone;
    }

    /**
     * Undoes TrainingCsvWriter's shift when adjustForTimezone is set, using the offset for the
     * stored value; for example, 9,200,000 with an offset of 7,200,000 gives 2,000,000. Without
     * the flag the value passes unchanged.
     */
    private long toLocalMillis(long dateMillis) {
        int timeZoneOffset = 0;
        if (adjustForTimezone) {
            timeZoneOffset = DateUtil.getCurrentTimezoneOffset(new Date(dateMillis));
        }
        return dateMillis - timeZoneOffset;
    }

    /**
     * Needs the seven tokens id, sport id, duration, kcal, distance, date and change date; the
     * external id, server status, server source and comment are optional.
     */
    protected Training parseTraining(String line) {
        // StringTokenizer merges adjacent separators, so empty fields are skipped and later values
        // move one position forward.
        StringTokenizer tokenizer = new StringTokenizer(line, getSeparator());
        if (tokenizer.countTokens() < 7) {
            Log.e("TrainingImporter", "Line from CSV file is too short (is " + tokenizer.countTokens() + ", expected 7): " + line);
            return null;
        }
        try {
            long id = Long.parseLong(tokenizer.nextToken());
            long sportId = Long.parseLong(tokenizer.nextToken());
            int duration = Integer.parseInt(tokenizer.nextToken());
            double kcal = Double.parseDouble(tokenizer.nextToken());
            double distance = Double.parseDouble(tokenizer.nextToken());
            DateNoMilliseconds date = new DateNoMilliseconds(toLocalMillis(Long.parseLong(tokenizer.nextToken())));
            DateNoMilliseconds changeDate = new DateNoMilliseconds(toLocalMillis(Long.parseLong(tokenizer.nextToken())));
            // The comment starts empty and is set only if an eleventh token exists.
            Training training = new Training(id, sportId, duration, kcal, distance, date, changeDate, "");
            // The optional fields are read by position, so a line with nine tokens gets an
            // external ID and a status but keeps the UNKNOWN source and the empty comment.
            if (tokenizer.hasMoreTokens()) {
                training.setExternalId(Long.parseLong(tokenizer.nextToken()));
            }
            SecondaryServerStatus status = null;
            if (tokenizer.hasMoreTokens()) {
                status = SecondaryServerStatus.getStatusForValue(Integer.parseInt(tokenizer.nextToken()));
            }
            // A missing token and a value that getStatusForValue maps to null both give NONE; the
            // source below does the same with UNKNOWN.
            training.setSecondaryServerStatus(status != null ? status : SecondaryServerStatus.NONE);
            SecondaryServerSource source = null;
            if (tokenizer.hasMoreTokens()) {
                source = SecondaryServerSource.getSourceForValue(Integer.parseInt(tokenizer.nextToken()));
            }
            training.setSecondaryServerSource(source != null ? source : SecondaryServerSource.UNKNOWN);
            if (tokenizer.hasMoreTokens()) {
                // Whitespace around the comment token is removed.
                training.setComment(tokenizer.nextToken().trim());
            }
            return training;
        } catch (IllegalArgumentException e) {
            // malformed line
            return null;
        }
    }

    @Override
    public DataImportResult importData(Object importMedium) {
        if (importMedium == null) {
            throw new IllegalArgumentException("importMedium was null");
        }
        ICcnfDatabase database = null;
        List<Training> trainingList = null;
        if (importMedium instanceof ICcnfDatabase) {
            database = (ICcnfDatabase) importMedium;
        } else if (importMedium instanceof List<?>) {
            // The cast does not check element types; parsed trainings are added to whatever list
            // is passed.
            trainingList = (List<Training>) importMedium;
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
            // The loop runs once more for the null that ends the input, so lineCounter ends one
            // past the last line read.
            do {
                lineCounter++;
                line = readLine();
                if (line != null && !isIgnoredLine(line)) {
                    Training training = parseTraining(line);
                    if (training == null) {
                        // Trainings read before the bad line have already been stored or listed
                        // and stay there.
                        return DataImportResult.ERROR_READ_ERROR;
                    }
                    if (database == null) {
                        trainingList.add(training);
                    } else {
                        // Only the database path clears the file's ID; the list path keeps it.
                        training.setId(0);
                        database.insertTraining(training);
                    }
                    incrementImportedCount();
                }
                if (!running) {
                    return DataImportResult.CANCELLED;
                }
            } while (line != null);
        } catch (IOException e) {
            Log.e("TrainingImporter", "Error while reading trainings - line: " + lineCounter, e);
            return DataImportResult.ERROR_READ_ERROR;
        } finally {
            // Runs on every return from the reading phase, including the early ones for errors and
            // cancellation.
            closeInput();
        }
        Log.i("TrainingImporter", "Restored " + getImportedCount() + " trainings.");
        return DataImportResult.SUCCESS;
    }
}
