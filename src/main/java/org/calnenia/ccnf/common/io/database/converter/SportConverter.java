/*
 * Converts sport rows to Sport objects and back, with one name column and one accent-free name
 * column for each supported language. When reading, the AppLocale picks which of those columns
 * supplies the name and the accent-free name. When writing, the single name on the record is
 * copied into all five language columns, and the derived accent-free name into all five of its
 * columns. MET and kcal-per-hour values are kept as thousandths in long columns.
 */
package org.calnenia.ccnf.common.io.database.converter;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Locale;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.database.tableproperties.ISportTableProperties;
import org.calnenia.ccnf.common.io.database.util.DatabaseUtil;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

import textutil.AccentRemover;

public class SportConverter implements IDatabaseEntryConverter {

	/**
	 * Scale for MET and kcal-per-hour, so three decimal places survive the round trip.
	 */
	private static final double DOUBLE_TO_DB_FACTOR = 1000d;

	private static double convertDatabaseToDouble(final long databaseValue) {
		return (databaseValue / DOUBLE_TO_DB_FACTOR);
	}

	private static Long convertDoubleToDatabase(final double value) {
		// A MET of 3.5 becomes 3500 + 0.5 = 3500.5, which the cast turns into 3500. The 0.5 rounds
		// non-negative values to the nearest thousandth.
		return Long.valueOf((long) ((value * DOUBLE_TO_DB_FACTOR) + 0.5d));
	}

	public SportConverter() {
		// ivars not needed
	}

	/**
	 * The returned position is also the column convertCursorToEntry reads the name from, so the
	 * sort column and the shown name stay in the same language. English and any other locale fall
	 * to position 2. A null locale throws NullPointerException at the switch.
	 */
	public int getColumnSortIndex(final AppLocale locale) {
		switch (locale) {
		case DE:
			return 3;
		case ES:
			return 8;
		case IT:
			return 13;
		case FR:
			return 14;
		default:
			return 2;
		}
		
	}

	/**
	 * The accent-free columns put FR before IT (18, 19), unlike the name columns, where IT comes
	 * first (13, 14).
	 */
	public int getColumnNoAccentIndex(final AppLocale locale) {
		switch (locale) {
		case DE:
			return 16;
		case ES:
			return 17;
		case IT:
			return 19;
		case FR:
			return 18;
		default:
			return 15;
		}
	}

	public String getSortOrder() {
		// SQLite's NOCASE collation sorts names without regard to ASCII letter case.
		return "COLLATE NOCASE ASC";
	}
	
	public IIdProvider convertCursorToEntry(final Cursor cursor, final AppLocale locale) {
		final Sport result = new Sport();

		final long id = cursor.getLong(0);
		final long categoryId = cursor.getLong(1);
		final long categoryId2 = cursor.getLong(10);
		final long categoryId3 = cursor.getLong(11);
		final long categoryId4 = cursor.getLong(12);
		final String description = cursor.getString(9);
		final String name = cursor.getString(getColumnSortIndex(locale));
		final double met = convertDatabaseToDouble(cursor.getLong(4));
		final double kcalPerHour = convertDatabaseToDouble(cursor.getLong(5));
		final boolean displayTrainingDistance = (cursor.getInt(6) != 0);
		final boolean deleted = (cursor.getInt(7) != 0);
		final String nameNoAccent = cursor.getString(getColumnNoAccentIndex(locale));

		result.setCategoryId(categoryId);
		result.setCategoryId2(categoryId2);
		result.setCategoryId3(categoryId3);
		result.setCategoryId4(categoryId4);
		result.setDescription(description);
		result.setName(name);
		result.setMet(met);
		result.setKcalPerHour(kcalPerHour);
		result.setDisplayTrainingDistance(displayTrainingDistance);
		result.setDeleted(deleted);
		result.setNameNoAccent(nameNoAccent);
		result.setId(id, false);
		return result;
	}

	public ContentValues convertEntryToContentValues(final IIdProvider recordIn, boolean forUpdate) {
		final Sport inputRecord = (Sport) recordIn;
		final String[] dbColumns = ISportTableProperties.DB_COLUMNS;
		final ContentValues values = new ContentValues();
		// The ID is written whether or not forUpdate is set.
		values.put(dbColumns[ISportTableProperties.INDEX_ID], inputRecord.getId());
		values.put(dbColumns[ISportTableProperties.INDEX_CATEGORY_ID], inputRecord.getCategoryId());
		values.put(dbColumns[ISportTableProperties.INDEX_CATEGORY_ID2], inputRecord.getCategoryId2());
		values.put(dbColumns[ISportTableProperties.INDEX_CATEGORY_ID3], inputRecord.getCategoryId3());
		values.put(dbColumns[ISportTableProperties.INDEX_CATEGORY_ID4], inputRecord.getCategoryId4());
		values.put(dbColumns[ISportTableProperties.INDEX_MET], convertDoubleToDatabase(inputRecord.getMet()));
		values.put(dbColumns[ISportTableProperties.INDEX_KCAL_PER_HOUR], convertDoubleToDatabase(inputRecord.getKcalPerHour()));
		values.put(dbColumns[ISportTableProperties.INDEX_DISPLAY_TRAINING_DISTANCE], inputRecord.isDisplayTrainingDistance() ? 1 : 0);
		values.put(dbColumns[ISportTableProperties.INDEX_DELETED], inputRecord.isDeleted() ? 1 : 0);
		String description = inputRecord.getDescription();
		values.put(dbColumns[ISportTableProperties.INDEX_DESC], (description != null) ? description : "");
		String cutName = inputRecord.getName();
		// Every language column gets the same value, passed to cutStringLength with a limit of
		// 240.
		values.put(dbColumns[ISportTableProperties.INDEX_NAME_EN], DatabaseUtil.cutStringLength(cutName, 240));
		values.put(dbColumns[ISportTableProperties.INDEX_NAME_DE], DatabaseUtil.cutStringLength(cutName, 240));
		values.put(dbColumns[ISportTableProperties.INDEX_NAME_ES], DatabaseUtil.cutStringLength(cutName, 240));
		values.put(dbColumns[ISportTableProperties.INDEX_NAME_IT], DatabaseUtil.cutStringLength(cutName, 240));
		values.put(dbColumns[ISportTableProperties.INDEX_NAME_FR], DatabaseUtil.cutStringLength(cutName, 240));
		final Locale DEFAULT_LOCALE = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
		// Derived from the full name rather than the cut one: it is lower-cased with the display
		// locale, stripped of accents, then limited to 240. A null name gives an empty string, and
		// the result is also stored back on the input record.
		final String nameNoAccent = (cutName == null) ? "" : (DatabaseUtil.cutStringLength(
				AccentRemover.removeAccents(cutName.toLowerCase(DEFAULT_LOCALE)), 240));
		inputRecord.setNameNoAccent(nameNoAccent);
		values.put(dbColumns[ISportTableProperties.INDEX_NAME_NO_ACCENT_EN], nameNoAccent);		
		values.put(dbColumns[ISportTableProperties.INDEX_NAME_NO_ACCENT_DE], nameNoAccent);		
		values.put(dbColumns[ISportTableProperties.INDEX_NAME_NO_ACCENT_ES], nameNoAccent);		
		values.put(dbColumns[ISportTableProperties.INDEX_NAME_NO_ACCENT_FR], nameNoAccent);		
		values.put(dbColumns[ISportTableProperties.INDEX_NAME_NO_ACCENT_IT], nameNoAccent);		

		return values;
	}

}
