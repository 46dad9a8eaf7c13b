/*
 * Converts training rows to Training objects and back. Kcal and distance are stored as thousandths
 * in long columns, and dates as whole seconds shifted by a timezone offset from DateUtil, which
 * reading subtracts again. Reading returns null for rows whose training or sport ID is not
 * positive, so callers must check the result. It also fills in defaults for a missing duration,
 * change date, comment and secondary-server enums.
 */
package org.calnenia.ccnf.common.io.database.converter;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.Date;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.SecondaryServerSource;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.database.tableproperties.ITrainingTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class TrainingConverter implements IDatabaseEntryConverter {

	private static final String TAG = "TrainingConverter";

	/**
	 * Milliseconds per second. Dates are stored in seconds, so sub-second parts are dropped.
	 */
	private static final long DATE_CONVERSION_DIVIDER = 1000L;
	
	private static final double DOUBLE_TO_DB_FACTOR = 1000d;

	public Long convertDateToDatabase(final Date date) {
		
		// The value getCurrentTimezoneOffset returns for this date, cast to int, is added before
		// dividing. With an offset of 3600000 ms, a time of 1000000000 ms is stored as 1003600
		// seconds.
		final int offset = (int) DateUtil.getCurrentTimezoneOffset(date);

		return Long.valueOf((date.getTime() + offset) / DATE_CONVERSION_DIVIDER);

	}

	public Long convertDateToDatabase(final DateNoMilliseconds date) {
		
		final int offset = (int) DateUtil.getCurrentTimezoneOffset(date);

		return Long.valueOf((date.getTime() + offset) / DATE_CONVERSION_DIVIDER);

	}

	private static DateNoMilliseconds convertDatabaseToDate(final long databaseValue) {
		// Reverses the write: 1003600 seconds becomes 1003600000 ms, and subtracting the same
		// 3600000 ms offset gives back 1000000000. The offset is looked up for the shifted
		// instant.
		long result = databaseValue * DATE_CONVERSION_DIVIDER;
		final int offset = (int) DateUtil.getCurrentTimezoneOffset(new Date(result));

		return new DateNoMilliseconds(result - offset);
	}

	private double convertDatabaseToDouble(final long databaseValue) {
		return (databaseValue / DOUBLE_TO_DB_FACTOR);
	}

	private long convertDoubleToDatabase(final double value) {
		return (long) ((value * DOUBLE_TO_DB_FACTOR) + 0.5d);
	}

	public TrainingConverter() {
		// ivars not needed
	}

	public int getColumnSortIndex(AppLocale locale) {
		// Position 6 is where convertCursorToEntry reads the change date, so with DESC the most
		// recently changed entries come first.
		return 6;
	}

	public int getColumnNoAccentIndex(AppLocale locale) {
		return getColumnSortIndex(locale);
	}

	public String getSortOrder() {
		return "DESC";
	}

	public IIdProvider convertCursorToEntry(Cursor cursor, AppLocale locale) {
		final long id = cursor.getLong(0);
		// A non-positive ID ends reading with null, without logging.
		if (id <= 0L) {
			// Sanity check: Training ID was not positive
			return null;
		}
		final long sportId = cursor.getLong(1);
		if (sportId <= 0L) {
			Log.e(TAG, "Sport ID was not positive");
			return null;
		}
		long temp = cursor.getInt(2);
		// A stored duration below 1, such as 0 or -5, is read as 1, and writing applies the same
		// floor.
		temp = (temp < 1) ? 1 : temp; 
		final int duration = (int) temp;
		final double individualKcal = convertDatabaseToDouble(cursor.getLong(3));
		final double distance = convertDatabaseToDouble(cursor.getLong(4));
		final DateNoMilliseconds date = convertDatabaseToDate(cursor.getLong(5));
		temp = cursor.getLong(6);
		// A change date of 0 or less falls back to a copy of the training date.
		final DateNoMilliseconds changeDate = (temp > 0) ? convertDatabaseToDate(temp) : (new DateNoMilliseconds(date.getTime()));
		String comment = cursor.getString(7);
		final long externalId = cursor.getLong(8);
		final int secondaryServerStatus = cursor.getInt(9);
		final int secondaryServerSource = cursor.getInt(10);
		if (comment == null) {
			comment = "";
		}
		final Training result = new Training(id, sportId, duration, individualKcal, distance, date, changeDate, comment);
		result.setExternalId(externalId);
		final SecondaryServerStatus statusObj = SecondaryServerStatus.getStatusForValue(secondaryServerStatus);
		// Unknown stored numbers map to NONE and UNKNOWN, so the record never holds a null enum
		// here.
		result.setSecondaryServerStatus(statusObj != null ? statusObj : SecondaryServerStatus.NONE);
		final SecondaryServerSource sourceObj = SecondaryServerSource.getSourceForValue(secondaryServerSource);
		result.setSecondaryServerSource(sourceObj != null ? sourceObj : SecondaryServerSource.UNKNOWN);
		return result;
	}

	public ContentValues convertEntryToContentValues(IIdProvider recordIn, boolean forUpdate) {
		final Training inputRecord = (Training) recordIn;
		final String[] dbColumns = ITrainingTableProperties.DB_COLUMNS;

		final ContentValues values = new ContentValues();
		if (!forUpdate) {
			// The ID is written only for inserts, and updates leave it out.
			values.put(dbColumns[ITrainingTableProperties.INDEX_ID], inputRecord.getId());
		}
		final int duration = inputRecord.getDuration();
		final int safeDuration = (duration < 1) ? 1 : duration;
		values.put(dbColumns[ITrainingTableProperties.INDEX_SPORT_ID], inputRecord.getSportId());
		values.put(dbColumns[ITrainingTableProperties.INDEX_DURATION], safeDuration);
		// Uses the rounding that reading reverses: 12.3456 kcal gives 12345.6 + 0.5 = 12346.1,
		// stored as 12346 and read back as 12.346.
		values.put(dbColumns[ITrainingTableProperties.INDEX_INDIVIDUAL_KCAL], convertDoubleToDatabase(inputRecord.getIndividualKcal()));
		values.put(dbColumns[ITrainingTableProperties.INDEX_DISTANCE], convertDoubleToDatabase(inputRecord.getDistance()));
		values.put(dbColumns[ITrainingTableProperties.INDEX_DATE], convertDateToDatabase(inputRecord.getDate()));
		values.put(dbColumns[ITrainingTableProperties.INDEX_CHANGE_DATE], convertDateToDatabase(inputRecord.getChangeDate()));
		values.put(dbColumns[ITrainingTableProperties.INDEX_EXTERNAL_ID], inputRecord.getExternalId());
		values.put(dbColumns[ITrainingTableProperties.INDEX_SEC_SERVER_STATUS], inputRecord.getSecondaryServerStatus().getValue());
		values.put(dbColumns[ITrainingTableProperties.INDEX_SEC_SERVER_SOURCE], inputRecord.getSecondaryServerSource().getValue());
		String comment = inputRecord.getComment();
		values.put(dbColumns[ITrainingTableProperties.INDEX_COMMENT], (comment != null) ? comment : "");
		return values;
	}

}
