/*
 * Maps categories between database rows and Category objects, with one name column per language.
 * The locale picks the name column that is read and sorted on, while writing fills all five name
 * columns. The amount type is stored as an acronym and falls back to grams.
 */
package org.calnenia.ccnf.common.io.database;

import android.content.ContentValues;
import android.database.Cursor;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

class CategoryConverter implements IDatabaseEntryConverter {

	@Override
	public int getColumnNoAccentIndex(AppLocale locale) {
		return getColumnSortIndex(locale);
	}

	@Override
	public int getColumnSortIndex(AppLocale locale) {
		// This locale-to-column table also appears in convertCursorToEntry: DE 3, ES 5, IT 6, FR
		// 7, any other locale 2. Sorting on that column is case-insensitive and ascending.
		switch (locale) {
			case DE:
				return 3;
			case ES:
				return 5;
			case IT:
				return 6;
			case FR:
				return 7;
			default:
				return 2;
		}
	}

	@Override
	public String getSortOrder() {
		return "COLLATE NOCASE ASC"; //$NON-NLS-1$
	}

	@Override
	public IIdProvider convertCursorToEntry(Cursor cursor, AppLocale locale) {
		int localeIndex;
		switch (locale) {
			case DE:
				localeIndex = 3;
				break;
			case ES:
				localeIndex = 5;
				break;
			case IT:
				localeIndex = 6;
				break;
			case FR:
				localeIndex = 7;
				break;
			default:
				localeIndex = 2;
				break;
		}

		final long id = cursor.getLong(0);
		final long parentId = cursor.getLong(1);
		final String name = cursor.getString(localeIndex);
		final String imageName = cursor.getString(4);
		final String amountTypeStr = cursor.getString(8);
		// A null acronym, or one for which the lookup returns null, gives GRAMS.
		final AmountType amountType = amountTypeStr == null ? null : AmountType.getAmountTypeForAcronym(amountTypeStr);

		return new Category(id, parentId, name, imageName, amountType == null ? AmountType.GRAMS : amountType);
	}

	@Override
	public ContentValues convertEntryToContentValues(IIdProvider entry, boolean updateId) {
		Category category = (Category) entry;

		final String[] columns = ICategoryTableProperties.DB_COLUMNS;
		final ContentValues values = new ContentValues();

		// updateId is not consulted, so the id is always written.
		values.put(columns[0], category.getId());
		values.put(columns[1], category.getParentId());
		values.put(columns[4], category.getImageName());

		final String[] localizedNames = category.getNames();
		// With fewer than five names, the single name fills every language column. Otherwise the
		// array index follows the read table: 0 goes to column 2, 1 to DE (3), 2 to ES (5), 3 to
		// IT (6) and 4 to FR (7). Each value passes through cutStringLength with the limit 240.
		if (localizedNames == null || localizedNames.length < 5) {
			// no localized names accessible, so store the same name:
			final String name = category.getName();
			values.put(columns[3], DatabaseUtil.cutStringLength(name, 240));
			values.put(columns[2], DatabaseUtil.cutStringLength(name, 240));
			values.put(columns[5], DatabaseUtil.cutStringLength(name, 240));
			values.put(columns[6], DatabaseUtil.cutStringLength(name, 240));
			values.put(columns[7], DatabaseUtil.cutStringLength(name, 240));
		} else {
			// we have localized names accessible, so store them locale-related:
			values.put(columns[3], DatabaseUtil.cutStringLength(localizedNames[1],
					240));
			values.put(columns[2], DatabaseUtil.cutStringLength(localizedNames[0],
					240));
			values.put(columns[5], DatabaseUtil.cutStringLength(localizedNames[2],
					240));
			values.put(columns[6], DatabaseUtil.cutStringLength(localizedNames[3],
					240));
			values.put(columns[7], DatabaseUtil.cutStringLength(localizedNames[4],
					240));
		}

		final AmountType amountType = category.getAmountType();
		// A null amount type is stored as the GRAMS acronym, matching the default used when
		// reading.
		final String amountTypeName = amountType == null ? AmountType.GRAMS.getAcronym() : amountType.getAcronym();
		values.put(columns[8], amountTypeName);

		return values;
	}

}
