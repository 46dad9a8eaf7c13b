/*
 * Restores job activity records from a delimited backup into either a database or a
 * caller-supplied list. Before each timestamp is reduced to a date, it can optionally be shifted
 * by a time zone offset. importData reads the header and then loops over the lines with parseLine.
 * It ends with an error at the first bad line, with CANCELLED when the running flag is cleared,
 * and with SUCCESS at end of stream.
 */
package app.backup.csv;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.calnenia.android.common.dataimport.DataImportResult;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import csvbase.AbstractCsvImporter;

/**
 * Takes care of CSV imports for {@link JobActivity}s
 */
public class JobActivityCsvImporter extends AbstractCsvImporter {

    /**
     * Set once at construction; when true, parseLine subtracts the offset that DateUtil reports
     * for each row's own timestamp before building the date.
     */
    private final boolean useTimezoneOffset;

    public JobActivityCsvImporter(final Context ctx, final InputStream dataStream, final boolean useTimezoneOffset) {
        super(ctx, dataStream);
        this.useTimezoneOffset = useTimezoneOffset;
    }

    /**
     * Requires an ID, a job ID and a timestamp in milliseconds; mood ID and comment are optional,
     * defaulting to -1 and an empty string. Returns null for short lines or for any number that
     * fails to parse, because NumberFormatException is an IllegalArgumentException.
     */
    protected JobActivity parseLine(String aLine) {
        final StringTokenizer tokenizer = new StringTokenizer(aLine, getDelimiters());
        if (tokenizer.countTokens() < 3) {
            Log.e("JobActivityCsvImporter", "Line from CSV file is too short (is " + tokenizer.countTokens() + ", expected " + 3 + "): " + aLine);
            return null;
        }
        try {
            long id = Long.parseLong(tokenizer.nextToken());
            long jobId = Long.parseLong(tokenizer.nextToken());
            long date = Long.parseLong(tokenizer.nextToken());
            int timezoneOffset = 0;
            if (this.useTimezoneOffset) {
                // The offset is looked up for the row's own timestamp, not for the current moment,
                // so rows from different seasons can get different offsets.
                timezoneOffset = DateUtil.getCurrentTimezoneOffset(new Date(date));
            }
            // Example: with the flag set, a timestamp of 1000000000000 and a reported offset of
            // 3600000 build the date from 999996400000; with the flag unset, the timestamp is used
            // as is.
            DateNoTime dateNoTime = new DateNoTime(date - timezoneOffset);
            JobActivity jobActivity = new JobActivity(jobId, dateNoTime);
            jobActivity.setId(id);
            if (tokenizer.hasMoreTokens()) {
                jobActivity.setMoodId(Integer.parseInt(tokenizer.nextToken()));
            } else {
                jobActivity.setMoodId(-1);
            }
            if (tokenizer.hasMoreTokens()) {
                // The comment is trimmed, and a delimiter inside it would split it into further
                // tokens that are ignored.
                jobActivity.setComment(tokenizer.nextToken().trim());
            } else {
                jobActivity.setComment("");
            }
            return jobActivity;
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public DataImportResult importData(final Object importMedium) {
        if (importMedium == null) {
            throw new IllegalArgumentException("importMedium was null");
        }

        final ICcnfDatabase database;
        final List<JobActivity> jobActivities;
        if (importMedium instanceof ICcnfDatabase) {
            database = (ICcnfDatabase) importMedium;
            jobActivities = null;
        } else if (importMedium instanceof List) {
            database = null;
            @SuppressWarnings("unchecked")
            final List<JobActivity> jobList = (List<JobActivity>) importMedium;
            jobActivities = jobList;
        } else {
            throw new IllegalArgumentException("invalid import medium");
        }

        int iterationCount = 0;
        try {
            String line;
            DataImportResult resultForHeader = readHeader();
            if (!DataImportResult.SUCCESS.equals(resultForHeader)) {
                return resultForHeader;
            }
            if (!running) {
                return DataImportResult.CANCELLED;
            }
            do {
                iterationCount++;
                line = readLine();
                if ((line != null) && !isIgnorableLine(line)) {
                    JobActivity newJobActivity = null;
                    newJobActivity = parseLine(line);
                    // The first unparseable line aborts the import; activities already stored stay
                    // stored.
                    if (null == newJobActivity) {
                        return DataImportResult.ERROR_READ_ERROR;
                    } else {
                        if (database == null) {
                            jobActivities.add(newJobActivity);
                        } else {
                            // In database mode the ID from the file is discarded by setting it to
                            // 0 before inserting; list mode keeps it.
                            newJobActivity.setId(0L);
                            database.insertJobActivity(newJobActivity);
                        }
                    }
                    incrementImportCount();
                }
                if (!running) {
                    return DataImportResult.CANCELLED;
                }
            } while (line != null);
        } catch (final IOException e) {
            // iterationCount counts readLine calls after the header, including the one that threw.
            Log.e("JobActivityCsvImporter", "Error while reading job activities - line: " + iterationCount, e);
            return DataImportResult.ERROR_READ_ERROR;
        } finally {
            cleanUp();
        }
        Log.i("JobActivityCsvImporter", "Restored " + getImportCount() + " job activities.");
        return DataImportResult.SUCCESS;
    }
}
