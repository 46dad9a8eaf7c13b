/*
 * Maps phonetic code rows (id, locale acronym, code, word position) to PhoneticCode objects and
 * back. Reading and writing use the same column positions, 0 to 3. Listings sort on the word
 * position column in ascending order.
 */
package org.calnenia.ccnf.common.io.database;

import android.content.ContentValues;
import android.database.Cursor;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.PhoneticCode;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * Converts database entries from and to {@link PhoneticCode} instances.
 */
class PhoneticCodeConverter implements IDatabaseEntryConverter {

    /**
     * {@inheritDoc}
     */
    @Override
    public IIdProvider convertCursorToEntry(final Cursor cursor, final AppLocale inAppLocale) {
        final long id = cursor.getLong(0);
        final String appLocaleAcronym = cursor.getString(1);
        final String code = cursor.getString(2);
        // Positions 0 to 3 line up with indexes 0 to 3 of
        // IPhoneticCodeTablesProperties.DB_COLUMNS, which convertEntryToContentValues uses.
        final int wordPosition = cursor.getInt(3);

        final PhoneticCode objectToReturn = new PhoneticCode();
        objectToReturn.setId(id);
        objectToReturn.setAppLocaleAcronym(appLocaleAcronym);
        objectToReturn.setCode(code);
        objectToReturn.setWordPosition(wordPosition);
        return objectToReturn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider inObjectToConvert, final boolean inUpdate) {
        final PhoneticCode inputObject = (PhoneticCode) inObjectToConvert;
        final String[] dbColumns = IPhoneticCodeTablesProperties.DB_COLUMNS;

        final ContentValues listToReturn = new ContentValues();
        // The inUpdate flag is ignored: the id column is written for inserts and updates alike.
        listToReturn.put(dbColumns[0], inputObject.getId());
        listToReturn.put(dbColumns[1], inputObject.getAppLocaleAcronym());
        listToReturn.put(dbColumns[2], inputObject.getCode());
        listToReturn.put(dbColumns[3], inputObject.getWordPosition());
        return listToReturn;
    }

    @Override
    public int getColumnNoAccentIndex(final AppLocale inAppLocale) {
        // This returns the sort column index, 3, so the same column serves both lookups.
        return getColumnSortIndex(inAppLocale);
    }

    @Override
    public String getSortOrder() {
        return "ASC";
    }

    @Override
    public int getColumnSortIndex(final AppLocale inAppLocale) {
        // Index 3 is the word position column.
        return 3;
    }

}
