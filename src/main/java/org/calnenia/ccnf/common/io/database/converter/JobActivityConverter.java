/*
 * Converts job activity rows, each holding a rate ID, a day, a mood ID and a comment, to
 * JobActivity objects and back. Dates are stored as whole seconds after adding the DateUtil
 * timezone offset, and are read back as DateNoTime by reversing that step. Lists sort on the date
 * column with the newest first.
 */
package org.calnenia.ccnf.common.io.database.converter;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.database.tableproperties.IJobActivityTableProperties;
import org.calnenia.ccnf.common.io.database.util.DatabaseUtil;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * This is a database converter for {@link JobActivity} objects, which ensures
 * a conversion between java objects and database items.
 */
public class JobActivityConverter implements IDatabaseEntryConverter {

    /**
     * The number of milliseconds in each stored second.
     */
    private static final long DATE_CONVERSION_DIVIDER = 1000;

    /**
     * Adds the offset for the date, then integer-divides by 1000, which drops any sub-second part.
     * With a zero offset, 86400500 ms is stored as 86400.
     */
    public Long convertDateToDatabase(final Date date) {
        // Convert current device's timezone to GMT ...
        @SuppressWarnings("deprecation")
        final int timezoneOffset = DateUtil.getCurrentTimezoneOffset(date);
        return Long.valueOf(
                (date.getTime() + timezoneOffset) / DATE_CONVERSION_DIVIDER);
    }

    /**
     * Uses the same arithmetic as the Date overload, and is the one chosen for DateNoTime
     * arguments.
     */
    public Long convertDateToDatabase(final DateNoTime date) {
        // Convert current device's timezone to GMT ...
        @SuppressWarnings("deprecation")
        final int timezoneOffset = DateUtil.getCurrentTimezoneOffset(date);
        return Long.valueOf(
                (date.getTime() + timezoneOffset) / DATE_CONVERSION_DIVIDER);
    }

    /**
     * Turns the stored seconds back into milliseconds and subtracts the offset DateUtil gives for
     * that instant. A stored 0 is not treated specially; it becomes the epoch minus that offset.
     */
    private static DateNoTime convertDatabaseToDate(final long dateFromDatabase) {
        // Convert GMT to current device's timezone ...
        final long dateMillis = dateFromDatabase * DATE_CONVERSION_DIVIDER;
        @SuppressWarnings("deprecation")
        final int timezoneOffset = DateUtil.getCurrentTimezoneOffset(new Date(dateMillis));
        return new DateNoTime(dateMillis - timezoneOffset);
    }

    @Override
    public IIdProvider convertCursorToEntry(final Cursor cursor, final AppLocale appLocale) {
        final long id = cursor.getLong(0);
        final long jobActivityRateId = cursor.getLong(1);
        final DateNoTime date = convertDatabaseToDate(cursor.getLong(2));
        // The rate and the date go to the constructor, and the other fields are set afterwards.
        final JobActivity result = new JobActivity(jobActivityRateId, date);
        result.setId(id);
        result.setMoodId(cursor.getInt(3));
        // The comment is read as stored and may be null.
        result.setComment(cursor.getString(4));
        return result;
    }

    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider entry, final boolean doNotUseId) {
        final JobActivity jobActivity = (JobActivity) entry;
        final String[] tableColumns = IJobActivityTableProperties.DB_COLUMNS;
        final ContentValues contentValues = new ContentValues();
        // When doNotUseId is set, the ID column is left out.
        if (!doNotUseId) {
            contentValues.put(tableColumns[IJobActivityTableProperties.INDEX_ID], Long.valueOf(jobActivity.getId()));
        }
        contentValues.put(tableColumns[IJobActivityTableProperties.INDEX_JOB_ACTIVITY_RATE_ID], Long.valueOf(jobActivity.getJobActivityRateId()));
        contentValues.put(tableColumns[IJobActivityTableProperties.INDEX_DATE], convertDateToDatabase(jobActivity.getDate()));
        contentValues.put(tableColumns[IJobActivityTableProperties.INDEX_MOOD_ID], Integer.valueOf(jobActivity.getMoodId()));
        // A null comment is stored as empty; any other comment is trimmed and then cut to 240
        // characters by DatabaseUtil.
        final String comment = jobActivity.getComment();
        if (comment == null) {
            contentValues.put(tableColumns[IJobActivityTableProperties.INDEX_COMMENT], "");
        } else {
            contentValues.put(tableColumns[IJobActivityTableProperties.INDEX_COMMENT], DatabaseUtil.cutStringLength(comment.trim(), 240));
        }
        return contentValues;
    }

    /**
     * Column 2 is the date, and with DESC the newest entries come first.
     */
    @Override
    public int getColumnSortIndex(final AppLocale appLocale) {
        return 2;
    }

    @Override
    public int getColumnNoAccentIndex(final AppLocale appLocale) {
        return getColumnSortIndex(appLocale);
    }

    @Override
    public String getSortOrder() {
        return "DESC";
    }

}
