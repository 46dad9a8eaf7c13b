package org.calnenia.ccnf.common.io.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Locale;

import textutil.AccentRemover;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * {@link IDatabaseEntryConverter} implementation to handle {@link Sport} and {@link ISportTableProperties}.
 * 
 */
public class SportConverter implements IDatabaseEntryConverter {

	/**
	 * Fractional values are stored as fixed-point longs with three decimals, so 8.5 MET is stored
	 * as 8500.
	 */
	private static final double DOUBLE_TO_DB_FACTOR = 1000.0;

	private static long convertDoubleToDatabase(final double p_Value) {
		// Adding 0.5 before the cast rounds half up for non-negative values, e.g. 3.1416 * 1000 +
		// 0.5 = 3142.1 gives 3142.
		return (long) (p_Value * DOUBLE_TO_DB_FACTOR + 0.5);
	}

	private static double convertDatabaseToDouble(final long p_Value) {
		// This is the inverse of convertDoubleToDatabase: 3142 gives 3.142, so only three decimals
		// survive a round trip.
		return p_Value / DOUBLE_TO_DB_FACTOR;
	}

	/**
	 * Create {@link Sport} from {@link ISportTableProperties#DB_COLUMNS DB columns}.
	 * 
	 * @param p_Cursor database {@link Cursor}
	 * @param p_ColumnIndex local {@link AppLocale}
	 * @return {@link Sport}
	 */
	@Override
	public IIdProvider convertCursorToEntry(final Cursor p_Cursor, final AppLocale p_ColumnIndex) {
		final Sport sport = new Sport();
		final long id = p_Cursor.getLong(0);
		sport.setCategoryId(p_Cursor.getLong(1));
		sport.setCategoryId2(p_Cursor.getLong(10));
		sport.setCategoryId3(p_Cursor.getLong(11));
		sport.setCategoryId4(p_Cursor.getLong(12));
		sport.setDescription(p_Cursor.getString(9));
		// The name is read from the locale-specific column chosen by getColumnSortIndex, which
		// must match a column filled in convertEntryToContentValues.
		sport.setName(p_Cursor.getString(getColumnSortIndex(p_ColumnIndex)));
		sport.setMet(convertDatabaseToDouble(p_Cursor.getLong(4)));
		sport.setKcalPerHour(convertDatabaseToDouble(p_Cursor.getLong(5)));
		sport.setDisplayTrainingDistance(0 != p_Cursor.getInt(6));
		sport.setDeleted(0 != p_Cursor.getInt(7));
		sport.setNameNoAccent(p_Cursor.getString(getColumnNoAccentIndex(p_ColumnIndex)));
		sport.setId(id, false);
		return sport;
	}

	/**
	 * Write {@link Sport} data to {@link ContentValues} suitable for {@link ISportTableProperties#DB_COLUMNS}.
	 * <p>
	 * This is especially useful for insert and update operations.
	 * 
	 * @param p_Entry entry to convert
	 * @param p_ExcludeId should ID field be excluded?
	 * @return {@link ContentValues}
	 */
	@Override
	public ContentValues convertEntryToContentValues(final IIdProvider p_Entry, final boolean p_ExcludeId) {
		final Sport sport = (Sport) p_Entry;
		final String[] props = ISportTableProperties.DB_COLUMNS;

		final ContentValues cv = new ContentValues();
		cv.put(props[0], sport.getId());
		cv.put(props[1], sport.getCategoryId());
		cv.put(props[10], sport.getCategoryId2());
		cv.put(props[11], sport.getCategoryId3());
		cv.put(props[12], sport.getCategoryId4());
		cv.put(props[4], convertDoubleToDatabase(sport.getMet()));
		cv.put(props[5], convertDoubleToDatabase(sport.getKcalPerHour()));
		cv.put(props[6], sport.isDisplayTrainingDistance() ? 1 : 0);
		cv.put(props[7], sport.isDeleted() ? 1 : 0);
		final String desc = sport.getDescription();
		cv.put(props[9], null != desc ? desc : "");
		final String name = sport.getName();
		// The same name, cut to 240 characters, goes into all five locale name columns (2, 3, 8,
		// 13, 14), so every locale sort column holds identical text.
		cv.put(props[2], DatabaseUtil.cutStringLength(name, 240));
		cv.put(props[3], DatabaseUtil.cutStringLength(name, 240));
		cv.put(props[8], DatabaseUtil.cutStringLength(name, 240));
		cv.put(props[13], DatabaseUtil.cutStringLength(name, 240));
		cv.put(props[14], DatabaseUtil.cutStringLength(name, 240));
		// Optimize name search for non-accent entries
		final Locale uiLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
		final String nameNoAccent;
		// A null name gives an empty no-accent string here, while the name columns receive
		// whatever cutStringLength returns for null.
		if (null == name) {
			nameNoAccent = "";
		}
		else {
			// The name is lowercased with the display locale before accents are removed, so search
			// can compare lowercase, accent-free text, capped at 240 characters.
			nameNoAccent = DatabaseUtil.cutStringLength(AccentRemover.removeAccents(name.toLowerCase(uiLocale)), 240);
		}
		// The entry itself is updated, so its nameNoAccent matches what is written to the
		// database.
		sport.setNameNoAccent(nameNoAccent);
		cv.put(props[15], nameNoAccent);
		cv.put(props[16], nameNoAccent);
		cv.put(props[17], nameNoAccent);
		cv.put(props[18], nameNoAccent);
		cv.put(props[19], nameNoAccent);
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
		final int columnSortIndex;
		// DE maps to 3, ES to 8, IT to 13, FR to 14, and every other locale to 2. These must stay
		// in step with the name columns written above.
		switch (p_ColumnIndex) {
		case DE:
			columnSortIndex = 3;
			break;
		case ES:
			columnSortIndex = 8;
			break;
		case IT:
			columnSortIndex = 13;
			break;
		case FR:
			columnSortIndex = 14;
			break;
		default:
			columnSortIndex = 2;
		}
		return columnSortIndex;
	}

	/**
	 * Calculates ordinal of the column for case insensitive search.
	 * 
	 * @param p_ColumnIndex local {@link AppLocale}
	 * @return ordinal for case insensitive column
	 */
	@Override
	public int getColumnNoAccentIndex(final AppLocale p_ColumnIndex) {
		final int columnSortIndex;
		// The no-accent mapping does not follow the sort-column order: IT uses 19 and FR uses 18.
		switch (p_ColumnIndex) {
		case DE:
			columnSortIndex = 16;
			break;
		case ES:
			columnSortIndex = 17;
			break;
		case IT:
			columnSortIndex = 19;
			break;
		case FR:
			columnSortIndex = 18;
			break;
		default:
			columnSortIndex = 15;
		}
		return columnSortIndex;
	}

	/**
	 * Returns sort order: COLLATE NOCASE ASC
	 * 
	 * @return sort order: COLLATE NOCASE ASC
	 */
	@Override
	public String getSortOrder() {
		// This is a clause fragment placed after the sort column. SQLite's NOCASE collation folds
		// only ASCII letters.
		return "COLLATE NOCASE ASC";
	}
}
