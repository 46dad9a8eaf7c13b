/*
 * Maps job activity rows (id, rate id, date, mood id, comment) to JobActivity objects and back.
 * Dates are stored as whole seconds shifted by the current time zone offset. Listings sort on the
 * date column in descending order, so the newest entries come first.
 */
package org.calnenia.ccnf.common.io.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * Converts database entries from and to job activity protocol entries
 */
public class JobActivityConverter implements IDatabaseEntryConverter {

    /**
     * Milliseconds per second, used to scale between the stored seconds and Date milliseconds.
     */
    private static final long DATE_CONVERSION_DIVIDER = 1000;

    private static Date convertDatabaseToDate(final long dateAsLong) {
        // Convert to milliseconds
        final long dateAsMs = dateAsLong * DATE_CONVERSION_DIVIDER;
        final int timeZoneOffsetInMs = DateUtil.getCurrentTimezoneOffset(new Date(dateAsMs));
        // Subtracting the offset reverses the shift that convertDateToDatabase adds when writing.
        return new Date(dateAsMs - timeZoneOffsetInMs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IIdProvider convertCursorToEntry(final Cursor cursor, final AppLocale inAppLocale) {
        final long id = cursor.getLong(0);
        final long jobActivityRateId = cursor.getLong(1);
        // Columns are read by position (0 id, 1 rate id, 2 date, 3 mood id, 4 comment), matching
        // the DB_COLUMNS indexes used when writing.
        final Date date = convertDatabaseToDate(cursor.getLong(2));

        final JobActivity objectToReturn = new JobActivity(jobActivityRateId, date);
        objectToReturn.setId(id);
        objectToReturn.setMoodId(cursor.getInt(3));
        objectToReturn.setComment(cursor.getString(4));

        return objectToReturn;
    }

    Long convertDateToDatabase(final Date inDate) {
        final int timeZoneOffsetInMs = DateUtil.getCurrentTimezoneOffset(inDate);
        // The offset is added before the integer division, so sub-second parts are dropped: 1500
        // ms plus an offset of 3600000 ms stores 3601.
        return (inDate.getTime() + timeZoneOffsetInMs) / DATE_CONVERSION_DIVIDER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider inObjectToConvert, final boolean inUpdate) {
        final JobActivity inputObject = (JobActivity) inObjectToConvert;
        final String[] dbColumns = IJobActivityTableProperties.DB_COLUMNS;

        final ContentValues listToReturn = new ContentValues();
        // On update the id is left out, so the row's primary key is not rewritten; inserts carry
        // the object's id.
        if (!inUpdate) {
            listToReturn.put(dbColumns[0], inputObject.getId());
        }

        listToReturn.put(dbColumns[1], inputObject.getJobActivityRateId());
        listToReturn.put(dbColumns[2], convertDateToDatabase(inputObject.getDate()));
        listToReturn.put(dbColumns[3], inputObject.getMoodId());

        final String originalComment = inputObject.getComment();
        if (originalComment == null) {
            // A null comment is stored as an empty string rather than SQL NULL.
            listToReturn.put(dbColumns[4], "");
        } else {
            final String trimmedComment = originalComment.trim();
            // the stored comment is limited to 240 characters
            listToReturn.put(dbColumns[4], DatabaseUtil.cutStringLength(trimmedComment, 240));
        }

        return listToReturn;
    }

    @Override
    public int getColumnNoAccentIndex(final AppLocale inAppLocale) {
        return getColumnSortIndex(inAppLocale);
    }

    @Override
    public String getSortOrder() {
        return "DESC";
    }

    @Override
    public int getColumnSortIndex(final AppLocale inAppLocale) {
        return 2;
    }

}
