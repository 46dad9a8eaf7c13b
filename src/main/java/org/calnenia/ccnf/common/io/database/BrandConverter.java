/*
 * Maps brands to and from database rows, with the id in column 0 and the name in column 1. Rows
 * sort ascending on column 0.
 */
package org.calnenia.ccnf.common.io.database;

import android.content.ContentValues;
import android.database.Cursor;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.Brand;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

class BrandConverter implements IDatabaseEntryConverter {

	@Override
	public IIdProvider convertCursorToEntry(Cursor c, AppLocale locale) {
		Brand b = new Brand();

		b.setId(c.getLong(0));
		b.setName(c.getString(1));

		return b;
	}

	@Override
	public ContentValues convertEntryToContentValues(IIdProvider entry, boolean updateId) {
		Brand brand = (Brand) entry;

		String[] columns = IBrandTableProperties.DB_COLUMNS;
		ContentValues values = new ContentValues();

		// updateId is not consulted, so the id is always written.
		values.put(columns[0], brand.getId());
		values.put(columns[1], brand.getName());

		return values;
	}

	@Override
	public int getColumnNoAccentIndex(AppLocale locale) {
		return getColumnSortIndex(locale);
	}

	@Override
	public int getColumnSortIndex(AppLocale locale) {
		return 0;
	}

	@Override
	public String getSortOrder() {
		return "ASC"; //$NON-NLS-1$
	}

}
