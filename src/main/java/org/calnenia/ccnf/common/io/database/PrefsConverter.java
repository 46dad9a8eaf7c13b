/*
 * Stores preferences as key/value string rows and rebuilds DbPreference objects from them. Entries
 * are listed by key in ascending order.
 */
package org.calnenia.ccnf.common.io.database;

import android.content.ContentValues;
import android.database.Cursor;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.DbPreference;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * Converts {@link DbPreference} instances from and to {@link Cursor}s and {@link ContentValues}s.
 */
public class PrefsConverter implements IDatabaseEntryConverter {

    /**
     * {@inheritDoc}
     */
    @Override
    public IIdProvider convertCursorToEntry(final Cursor cursor, final AppLocale inAppLocale) {
        final DbPreference entry = new DbPreference();

        // Fields are read by position (0 id, 1 key, 2 value), matching the DB_COLUMNS indexes used
        // by convertEntryToContentValues.
        entry.setId(cursor.getLong(0));
        entry.setKey(cursor.getString(1));
        entry.setValue(cursor.getString(2));

        return entry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider inObjectToConvert, final boolean inUpdate) {
        final DbPreference input = (DbPreference) inObjectToConvert;
        final String[] dbColumns = IPrefsTableProperties.DB_COLUMNS;

        final ContentValues listToReturn = new ContentValues();
        // The id is put only for inserts; updates carry just the key and value, so the primary key
        // stays untouched.
        if (!inUpdate) {
            listToReturn.put(dbColumns[0], input.getId());
        }
        listToReturn.put(dbColumns[1], input.getKey());
        // Key and value are stored as given, with no trimming or null replacement.
        listToReturn.put(dbColumns[2], input.getValue());
        return listToReturn;
    }

    @Override
    public int getColumnNoAccentIndex(final AppLocale inAppLocale) {
        return getColumnSortIndex(inAppLocale);
    }

    @Override
    public String getSortOrder() {
        return "ASC";
    }

    @Override
    public int getColumnSortIndex(final AppLocale inAppLocale) {
        // Index 1 is the key column.
        return 1;
    }

}
