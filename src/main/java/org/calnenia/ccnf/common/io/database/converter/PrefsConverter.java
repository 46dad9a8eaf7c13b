/*
 * Maps rows of the preferences table to DbPreference objects and back. Reads go by fixed cursor
 * positions (0 id, 1 key, 2 value), while writes go by the column names in IPrefsTableProperties
 * and leave out the ID when the values are meant for an update.
 */
package org.calnenia.ccnf.common.io.database.converter;

import android.content.ContentValues;
import android.database.Cursor;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.DbPreference;
import org.calnenia.ccnf.common.io.database.tableproperties.IPrefsTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class PrefsConverter implements IDatabaseEntryConverter {

	public PrefsConverter() {
		// ivars not needed
	}

	/**
	 * Position 1 is the key column that convertCursorToEntry reads, so entries sort by key.
	 */
	public int getColumnSortIndex(AppLocale locale) {
		return 1;
	}

	/**
	 * Shares the key column with sorting, so both indexes always agree.
	 */
	public int getColumnNoAccentIndex(AppLocale locale) {
		return getColumnSortIndex(locale);
	}

	public String getSortOrder() {
		return "ASC";
	}

	public IIdProvider convertCursorToEntry(Cursor cursor, AppLocale locale) {
		final DbPreference preference = new DbPreference();
		preference.setId(cursor.getLong(0));
		preference.setKey(cursor.getString(1));
		preference.setValue(cursor.getString(2));

		return preference;
	}

	public ContentValues convertEntryToContentValues(IIdProvider recordIn, boolean forUpdate) {
		final DbPreference preference = (DbPreference) recordIn;

		final String[] dbColumns = IPrefsTableProperties.DB_COLUMNS;

		final ContentValues values = new ContentValues();
		if (!forUpdate) {
			values.put(dbColumns[IPrefsTableProperties.INDEX_ID], preference.getId());
		}
		values.put(dbColumns[IPrefsTableProperties.INDEX_KEY], preference.getKey());
		values.put(dbColumns[IPrefsTableProperties.INDEX_VALUE], preference.getValue());

		return values;
	}

}
