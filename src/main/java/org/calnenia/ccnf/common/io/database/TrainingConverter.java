package org.calnenia.ccnf.common.io.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.Date;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.SecondaryServerSource;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * {@link IDatabaseEntryConverter} implementation to handle {@link Training} and {@link ITrainingTableProperties}.
 * 
 */
public class TrainingConverter implements IDatabaseEntryConverter {

	private static final double DOUBLE_TO_DB_FACTOR = 1000.0;
	/**
	 * Dates are stored as whole seconds. Milliseconds are divided by this value.
	 */
	private static final long DATE_CONVERSION_DIVIDER = 1000L;
	private static final String TAG = TrainingConverter.class.getName();

	private static Date convertDatabaseToDate(final long p_Value) {
		// The stored seconds are local wall-clock time. The offset found at that instant is
		// subtracted to get back the absolute time.
		final Date tempDate = new Date(p_Value * DATE_CONVERSION_DIVIDER);
		final long offset = DateUtil.getCurrentTimezoneOffset(tempDate);
		// Example: a stored value of 3600 at UTC+1 (offset 3600000 ms) gives 3600000 - 3600000 = 0
		// ms.
		return new Date(p_Value * DATE_CONVERSION_DIVIDER - offset);
	}

	Long convertDateToDatabase(final Date p_Value) {
		final long offset = DateUtil.getCurrentTimezoneOffset(p_Value);
		// This adds the zone offset and drops milliseconds by integer division, so 0 ms at UTC+1
		// is stored as 3600. The date must not be null.
		return (p_Value.getTime() + offset) / DATE_CONVERSION_DIVIDER;
	}

	private double convertDatabaseToDouble(final long p_Value) {
		return p_Value / DOUBLE_TO_DB_FACTOR;
	}

	private long convertDoubleToDatabase(final double p_Value) {
		return (long) (p_Value * DOUBLE_TO_DB_FACTOR + 0.5);
	}

	/**
	 * Create {@link Training} from {@link ITrainingTableProperties#DB_COLUMNS DB columns}.
	 * 
	 * @param p_Cursor database {@link Cursor}
	 * @param p_ColumnIndex local {@link AppLocale}
	 * @return {@link Training}
	 */
	@Override
	public IIdProvider convertCursorToEntry(final Cursor p_Cursor, final AppLocale p_ColumnIndex) {
		final long id = p_Cursor.getLong(0);
		// A non-positive ID yields null instead of an entry, so callers must handle null.
		if (id <= 0L) {
			return null;
		}
		final long sportId = p_Cursor.getLong(1);
		// A row without a positive sport ID is logged and skipped by returning null.
		if (sportId <= 0L) {
			Log.e(TAG, "Sport ID was not positive");
			return null;
		}
		int duration = p_Cursor.getInt(2);
		// Duration is clamped to at least 1 both here and when writing.
		if (duration < 1) {
			duration = 1;
		}
		final double individualKcal = convertDatabaseToDouble(p_Cursor.getLong(3));
		final double distance = convertDatabaseToDouble(p_Cursor.getLong(4));
		final Date date = convertDatabaseToDate(p_Cursor.getLong(5));
		Date changeDate = null;
		final long cd = p_Cursor.getLong(6);
		// A change date of zero or less counts as absent.
		if (cd > 0L) {
			changeDate = convertDatabaseToDate(cd);
		}
		if (null == changeDate) {
			// A fresh copy is made so that date and change date never share one mutable Date.
			changeDate = new Date(date.getTime());
		}
		String comment = p_Cursor.getString(7);
		if (null == comment) {
			comment = "";
		}
		final Training t = new Training(id, sportId, duration, individualKcal, distance, date, changeDate, comment);
		t.setExternalId(p_Cursor.getLong(8));
		SecondaryServerStatus secondaryServerStatus = SecondaryServerStatus.getStatusForValue(p_Cursor.getInt(9));
		// Unknown stored values fall back to NONE and UNKNOWN rather than null.
		t.setSecondaryServerStatus(null != secondaryServerStatus ? secondaryServerStatus : SecondaryServerStatus.NONE);
		SecondaryServerSource secondaryServerSource = SecondaryServerSource.getSourceForValue(p_Cursor.getInt(10));
		t.setSecondaryServerSource(null != secondaryServerSource ? secondaryServerSource : SecondaryServerSource.UNKNOWN);
		return t;
	}

	/**
	 * Write {@link Training} data to {@link ContentValues} suitable for {@link ITrainingTableProperties#DB_COLUMNS}.
	 * <p>
	 * This is especially useful for insert and update operations.
	 * 
	 * @param p_Entry entry to convert
	 * @param p_ExcludeId should ID field be excluded?
	 * @return {@link ContentValues}
	 */
	@Override
	public ContentValues convertEntryToContentValues(final IIdProvider p_Entry, final boolean p_ExcludeId) {
		final Training training = (Training) p_Entry;
		final String[] props = ITrainingTableProperties.DB_COLUMNS;
		final ContentValues cv = new ContentValues();
		// With p_ExcludeId set, the ID column is left out of the values entirely.
		if (!p_ExcludeId) {
			cv.put(props[0], training.getId());
		}
		int duration = training.getDuration();
		if (duration < 1) {
			duration = 1;
		}
		cv.put(props[1], training.getSportId());
		cv.put(props[2], duration);
		cv.put(props[3], convertDoubleToDatabase(training.getIndividualKcal()));
		cv.put(props[4], convertDoubleToDatabase(training.getDistance()));
		// Both dates must be non-null, because convertDateToDatabase calls getTime on them.
		cv.put(props[5], convertDateToDatabase(training.getDate()));
		cv.put(props[6], convertDateToDatabase(training.getChangeDate()));
		cv.put(props[8], training.getExternalId());
		// Status and source must be non-null, because getValue is called on them directly.
		cv.put(props[9], training.getSecondaryServerStatus().getValue());
		cv.put(props[10], training.getSecondaryServerSource().getValue());
		final String comment = training.getComment();
		cv.put(props[7], null != comment ? comment : "");
		return cv;
	}

	/**
	 * Calculates ordinal of the sort order column.
	 * 
	 * @param p_ColumnIndex local {@link AppLocale}
	 * @return sort order column ordinal
	 */
	@Override
	public int getColumnSortIndex(final AppLocale p_ColumnIndex) {
		// Column 6 is the change date read in convertCursorToEntry. The locale is ignored.
		return 6;
	}

	/**
	 * Calculates ordinal of the column for case insensitive search.
	 * 
	 * @param p_ColumnIndex local {@link AppLocale}
	 * @return ordinal for case insensitive column
	 */
	@Override
	public int getColumnNoAccentIndex(final AppLocale p_ColumnIndex) {
		// Trainings have no separate no-accent column, so the sort column is reused.
		return getColumnSortIndex(p_ColumnIndex);
	}

	/**
	 * Returns sort order: DESC
	 * 
	 * @return sort order: DESC
	 */
	@Override
	public String getSortOrder() {
		// Larger second values are later, so the most recently changed trainings come first.
		return "DESC";
	}
}
